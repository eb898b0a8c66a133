package felis.support

import android.content.SharedPreferences
import app.logging.itemLogger
import logs.LogTags

/**
 * A value stored under another type throws ClassCastException; it is logged and defaultValue is
 * returned.
 */
fun SharedPreferences.getBooleanSafe(key: String, defaultValue: Boolean): Boolean =
    try { getBoolean(key, defaultValue) } catch (e: ClassCastException) {
        itemLogger(LogTags, "SafePrefs").warn(e, "Type mismatch reading pref '$key', using default")
        null
    } ?: defaultValue

fun SharedPreferences.getLongSafe(key: String, defaultValue: Long): Long =
    try { getLong(key, defaultValue) } catch (e: ClassCastException) {
        itemLogger(LogTags, "SafePrefs").warn(e, "Type mismatch reading pref '$key', using default")
        null
    } ?: defaultValue

/**
 * A type mismatch and a null result both fall back to defaultValue.
 */
fun SharedPreferences.getStringSafe(key: String, defaultValue: String?): String? =
    try { getString(key, defaultValue) } catch (e: ClassCastException) {
        itemLogger(LogTags, "SafePrefs").warn(e, "Type mismatch reading pref '$key', using default")
        null
    } ?: defaultValue
