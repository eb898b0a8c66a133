/*
 * Declares a diagnostics sink for errors, named events and tagged key-value entries, and is also a
 * Consumer of Context.
 */
package logging

import android.content.Context
import app.callback.Consumer

interface DiagnosticsLogger : Consumer<Context> {
    fun logError(throwable: Throwable)
    fun logEvent(event: String)
    fun log(
        tag: String,
        key: String,
        value: Any
    )
}
