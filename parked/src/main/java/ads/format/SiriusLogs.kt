package ads.format

import androidx.annotation.RestrictTo
import app.logging.AppLogger
import app.logging.LoggerRegistry

object SiriusLogs {

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP) @JvmStatic
    fun getLogger(): AppLogger {
        // Looks the logger up by name on every call rather than caching it.
        return LoggerRegistry.getLogger("sirius")
    }
}
