/*
 * Keeps an optional variant string under one fixed SharedPreferences key, fetching the preferences
 * from prefs on every call.
 */
package app.config2

import android.content.SharedPreferences
import androidx.annotation.RestrictTo
import felis.support.getStringSafe

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class SharedPrefsVariantStore(
    private val prefs: h9.a_2<SharedPreferences>,
) : VariantStore {

    private object VariantStoreDefaults {
        const val VARIANT_KEY: String = "A11ConfigVariantStore.variant"
    }

    override fun setVariant(variant: String?) {
        prefs.get().edit().run {
            // A null variant removes the key instead of storing null, so getVariant then falls
            // back to its null default.
            variant?.let { putString(VariantStoreDefaults.VARIANT_KEY, it) }
                ?: remove(VariantStoreDefaults.VARIANT_KEY)
        }.apply()
    }

    override fun getVariant(): String? =
        prefs.get().getStringSafe(VariantStoreDefaults.VARIANT_KEY, null)
}
