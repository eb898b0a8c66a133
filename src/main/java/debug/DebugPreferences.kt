package debug

import android.content.Context
import android.content.SharedPreferences

internal object DebugPreferences {
    private const val CREATIVE_DEBUGGER_KEY = "creative_debugger"
    private const val VERBOSE_LOGGING_KEY = "verbose_logging"

    /**
     * Null until init; until then getters return false and setters drop the value.
     */
    private var prefs: SharedPreferences? = null

    /** Default for verbose logging when nothing is stored. */
    private val defaultVerboseLogging = false

    var creativeDebugger: Boolean
        /**
         * Persisted creative debugger toggle; false when unset or before [init].
         */
        get() = prefs?.getBooleanOrDefault(CREATIVE_DEBUGGER_KEY, false) ?: false
        set(value) {
            // apply writes to disk asynchronously, but a read right after it already sees the new
            // value.
            prefs?.edit()?.putBoolean(CREATIVE_DEBUGGER_KEY, value)?.apply()
        }

    var verboseLogging: Boolean
        /**
         * Provide a stable verbose logging flag even if the preference has never been set.
         */
        get() = prefs?.getBooleanOrDefault(VERBOSE_LOGGING_KEY, defaultVerboseLogging) ?: defaultVerboseLogging
        set(value) {
            prefs?.edit()?.putBoolean(VERBOSE_LOGGING_KEY, value)?.apply()
        }

    fun init(appContext: Context) {
        // Only the first init takes effect; contexts passed to later calls are ignored.
        if (prefs != null) return
        // Uses the application context so no Activity is kept alive by the stored preferences.
        val context = appContext.applicationContext
        prefs = context.getSharedPreferences("applovin_max_debug_prefs", Context.MODE_PRIVATE)
    }

}
