package app.logging

import android.util.Log
import timber.log.Timber

/**
 * A log tree that forwards entries whose tag ends with `/c` (collection logs) to
 * [onLogEntry]. The callback receives `(priority, message)`, where the message is
 * prefixed with the tag minus its `/c` suffix.
 */
class CallbackLogTree(
    private val onLogEntry: (Int, String) -> Unit
) : Timber.Tree() {

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // A null tag, or a tag without the /c suffix, is dropped and never reaches the callback.
        if (tag?.endsWith("/c") == true) {
            // The tag "a11/net/c" gives the message prefix "[a11/net]".
            val cleaned = tag.removeSuffix("/c")
            if (t != null) {
                // The stack trace follows the message on a new line.
                onLogEntry(priority, "[$cleaned] $message\n${Log.getStackTraceString(t)}")
            } else {
                onLogEntry(priority, "[$cleaned] $message")
            }
        }
    }
}
