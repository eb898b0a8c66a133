/*
 * Reads typed shared preferences even when a key holds another type: the ClassCastException is
 * logged as a warning and the default is returned.
 */
package felis.support

import android.content.SharedPreferences
import app.logging.itemLogger
import timber.log.Timber

fun SharedPreferences.getBooleanSafe(key: String, defaultValue: Boolean): Boolean =
    try { getBoolean(key, defaultValue) } catch (e: ClassCastException) {
        Timber.itemLogger("SafePrefs").warn("Type mismatch reading pref '$key', using default", e)
        // Null from the catch falls through to the elvis, so a value of the wrong type yields
        // defaultValue.
        null
    } ?: defaultValue

fun SharedPreferences.getLongSafe(key: String, defaultValue: Long): Long =
    try { getLong(key, defaultValue) } catch (e: ClassCastException) {
        Timber.itemLogger("SafePrefs").warn("Type mismatch reading pref '$key', using default", e)
        null
    } ?: defaultValue

/**
 * Because of the elvis, a null from getString also ends up as defaultValue, which may itself be
 * null.
 */
fun SharedPreferences.getStringSafe(key: String, defaultValue: String?): String? =
    try { getString(key, defaultValue) } catch (e: ClassCastException) {
        Timber.itemLogger("SafePrefs").warn("Type mismatch reading pref '$key', using default", e)
        null
    } ?: defaultValue
