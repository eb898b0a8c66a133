package ads.pricing

import androidx.annotation.RestrictTo
import java.math.BigDecimal

/**
 * Persistence layer for price-discovery algorithm state.
 *
 * Keys are namespaced under `com.a11.yieldOptimizer.<adUnitId>.<group>.<stateKey>` and built by
 * the companion's key helpers.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface PriceStorage {

  /** Returns the value for [key] as a [BigDecimal], or `null` if absent or unparseable. */
  fun getDecimal(key: String): BigDecimal?

  /** Returns the raw string value for [key], or `null` if absent. */
  fun getString(key: String): String?

  /** Persists [value] under [key]. */
  fun putDecimal(key: String, value: BigDecimal)

  /** Persists [value] under [key]. */
  fun putString(key: String, value: String)

  /** Removes the entry for [key] if present. No-op otherwise. */
  fun remove(key: String)

  /** Key builders for the persisted price-discovery state. */
  companion object PriceStorageKeys {
    // Every key embeds adUnitId, so each ad unit keeps its own state. Renaming a key string leaves
    // values saved under the old key unread.
    fun lastKnownPriceKey(adUnitId: String) = "com.a11.yieldOptimizer.$adUnitId.dynamic.lastKnownPrice"

    // The hybrid keys share the hybrid group segment, so mu, logSigma, nObs, highestFloor, mode
    // and emaPrice are stored side by side per ad unit.
    fun muKey(adUnitId: String) = "com.a11.yieldOptimizer.$adUnitId.hybrid.mu"
    fun logSigmaKey(adUnitId: String) = "com.a11.yieldOptimizer.$adUnitId.hybrid.logSigma"
    fun nObsKey(adUnitId: String) = "com.a11.yieldOptimizer.$adUnitId.hybrid.nObs"
    fun highestFloorKey(adUnitId: String) = "com.a11.yieldOptimizer.$adUnitId.hybrid.highestFloor"
    fun modeKey(adUnitId: String) = "com.a11.yieldOptimizer.$adUnitId.hybrid.mode"
    fun emaPriceKey(adUnitId: String) = "com.a11.yieldOptimizer.$adUnitId.hybrid.emaPrice"

    /** Key for the cacher's EMA of the show interval. */
    fun showIntervalEmaKey(adUnitId: String) = "com.a11.yieldOptimizer.$adUnitId.cacher.showIntervalEma"
  }
}
