package debug

import android.content.SharedPreferences

/**
 * Reads a boolean, falling back to [default] when the stored value has another type.
 */
internal fun SharedPreferences.getBooleanOrDefault(key: String, default: Boolean): Boolean {
    return try {
        getBoolean(key, default)
    } catch (e: ClassCastException) {
        default
    }
}
