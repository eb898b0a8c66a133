/*
 * Logging contract for ads code, with debug, error and warning entry points. It is also a
 * ValueCallback that receives a Context.
 */
package ads.logging

import android.content.Context
import androidx.annotation.RestrictTo
import app.callback.ValueCallback

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface AdLogger : ValueCallback<Context> {

    fun logDebug(tag: String, message: String, value: Any)

    fun logError(throwable: Throwable)

    fun logWarning(message: String)
}
