/*
 * Keeps price discovery state in one private SharedPreferences file opened through the application
 * context, storing prices as decimal strings and parsing them back on read.
 */
package ads.pricing

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import java.math.BigDecimal

/**
 * [SharedPreferences]-based [PriceStore] implementation.
 *
 * @param context The [Context] for accessing [SharedPreferences].
 */
class SharedPrefsPriceStore(context: Context) : PriceStore {

    private val preferences: SharedPreferences =
        context.applicationContext
            .getSharedPreferences("a11_price_discovery_state", Context.MODE_PRIVATE)

    override fun getString(key: String): String? =
        preferences.getString(key, null)

    /**
     * A stored value that is not a valid decimal gives null instead of throwing, the same as a
     * missing key.
     */
    override fun getPrice(key: String): BigDecimal? =
        preferences.getString(key, null)
            ?.runCatching { BigDecimal(this) }
            ?.getOrNull()

    override fun putPrice(key: String, value: BigDecimal) {
        // toPlainString writes no exponent, so 1E+3 is stored as "1000".
        preferences.edit { putString(key, value.toPlainString()) }
    }

    override fun putString(key: String, value: String) {
        preferences.edit { putString(key, value) }
    }

    override fun remove(key: String) {
        preferences.edit { remove(key) }
    }
}
