/*
 * Returns the logger registered under the name "sirius", looking it up in LoggerRegistry on each
 * call.
 */
package ads.format

import androidx.annotation.RestrictTo
import app.logging.Logger2
import app.logging.LoggerRegistry

object SiriusLogs {

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP) @JvmStatic
    fun getLogger(): Logger2 {
        return LoggerRegistry.getLogger("sirius")
    }
}
