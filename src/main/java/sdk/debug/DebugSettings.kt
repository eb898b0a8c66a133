/*
 * Persists the verbose logging and creative debugger switches in a private preferences file; until
 * init runs, both getters return false and both setters do nothing.
 */
package sdk.debug

import android.content.Context
import android.content.SharedPreferences

/**
 * Handles persistence of debug flags in shared preferences.
 */
object DebugSettings {

    private const val PREFS_NAME = "applovin_max_debug_prefs"
    private const val KEY_VERBOSE_LOGGING = "verbose_logging"
    private const val KEY_CREATIVE_DEBUGGER = "creative_debugger"

    private val DEFAULT_VERBOSE_LOGGING: Boolean = false

    private var preferences: SharedPreferences? = null

    /**
     * A stored value of another type also reads as false.
     */
    val isCreativeDebuggerEnabled: Boolean
        get() = preferences?.getBooleanOrDefault(KEY_CREATIVE_DEBUGGER, false)
            ?: false

    internal fun init(appContext: Context) {
        // Repeat calls keep the first preferences instance.
        if (preferences != null) return
        val prefs = appContext.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        preferences = prefs

    }

    /**
     * apply updates memory at once, so getters see the value right away, but writes it to disk
     * later.
     */
    fun setCreativeDebugger(value: Boolean) {
        preferences?.edit()?.putBoolean(KEY_CREATIVE_DEBUGGER, value)?.apply()
    }

    val isVerboseLogging: Boolean
        get() = preferences?.getBooleanOrDefault(KEY_VERBOSE_LOGGING, DEFAULT_VERBOSE_LOGGING)
            ?: DEFAULT_VERBOSE_LOGGING

    fun setVerboseLogging(value: Boolean) {
        preferences?.edit()?.putBoolean(KEY_VERBOSE_LOGGING, value)?.apply()
    }

}
