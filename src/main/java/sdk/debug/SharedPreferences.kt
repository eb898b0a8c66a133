/*
 * Reads a boolean preference, returning the default when the stored value has another type.
 */
package sdk.debug

import android.content.SharedPreferences

fun SharedPreferences.getBooleanOrDefault(key: String, defaultValue: Boolean): Boolean =
    try {
        getBoolean(key, defaultValue)
    } catch (exception: ClassCastException) {
        defaultValue
    }
