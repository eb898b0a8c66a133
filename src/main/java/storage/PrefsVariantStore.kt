/*
 * Keeps the variant in shared preferences under one fixed key, getting the preferences from the
 * provider on every read and write.
 */
package storage

import android.content.SharedPreferences
import felis.support.getStringSafe
import javax.inject.Provider

private const val KEY_VARIANT = "A11ConfigVariantStore.variant"

class PrefsVariantStore(
    private val prefs: Provider<SharedPreferences>,
) : VariantStore {
    override var variant: String?
        get() = prefs.get().getStringSafe(KEY_VARIANT, null)
        set(value) {
            val editor = prefs.get().edit()
            // Setting null removes the key instead of storing null; apply writes asynchronously.
            if (value == null) {
                editor.remove(KEY_VARIANT)
            } else {
                editor.putString(KEY_VARIANT, value)
            }
            editor.apply()
        }
}
