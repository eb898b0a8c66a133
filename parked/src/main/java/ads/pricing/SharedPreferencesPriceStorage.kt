/*
 * Persists price-discovery values in a private SharedPreferences file that is opened from the
 * application context. Decimals are stored as plain strings and read back through SafePrefs. Each
 * write goes through the KTX edit helper as its own edit.
 */
package ads.pricing

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.RestrictTo
import androidx.core.content.edit
import felis.support.SafePrefs
import java.math.BigDecimal

/**
 * [SharedPreferences]-backed [PriceStorage].
 *
 * Decimals are stored as strings so precision survives the round-trip (SharedPreferences has no
 * native BigDecimal support).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class SharedPreferencesPriceStorage(context: Context) : PriceStorage {

  /**
   * The file is opened once from the application context, so every instance reads and writes the
   * same store no matter which Context was passed in.
   */
  private val prefs: SharedPreferences = context.applicationContext
    .getSharedPreferences("a11_price_discovery_state", Context.MODE_PRIVATE)

  override fun getString(key: String): String? = SafePrefs.getStringSafe(prefs, key, null)

  /**
   * A stored string that BigDecimal cannot parse, such as free text written by putString, yields
   * null instead of throwing.
   */
  override fun getDecimal(key: String): BigDecimal? =
    SafePrefs.getStringSafe(prefs, key, null)?.let { stored -> runCatching { BigDecimal(stored) }.getOrNull() }

  override fun putDecimal(key: String, value: BigDecimal) {
    // toPlainString avoids exponent notation, so a value of 1E+3 is stored as "1000" and reads
    // back with the same numeric value.
    prefs.edit { putString(key, value.toPlainString()) }
  }

  override fun putString(key: String, value: String) {
    prefs.edit { putString(key, value) }
  }

  override fun remove(key: String) {
    prefs.edit { remove(key) }
  }
}
