/*
 * Sends log entries whose tag ends in "/c" to the supplied callback as "[tag] message", adding the
 * throwable's stack trace when one is given.
 */
package app.logging

import android.util.Log
import androidx.annotation.RestrictTo
import yc.a_2

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class LogCallbackTree(private val onLogEntry: (priority: Int, message: String) -> Unit) :
    a_2.b_2() {
    override fun n(priority: Int, tag: String?, message: String, t: Throwable?) {
        if (tag == null) return
        // Only component-channel tags pass, so "a11/Foo/c" is kept and logged as "a11/Foo".
        if (!tag.endsWith("/c")) return
        val tag = tag.removeSuffix("/c")
        t?.let { onLogEntry(priority, "[$tag] $message\n${Log.getStackTraceString(it)}") }
            ?: onLogEntry(priority, "[$tag] $message")
    }
}
