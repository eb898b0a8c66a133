/*
 * Declares key-value persistence for price discovery state, with string and BigDecimal accessors
 * plus removal, and a companion that builds the per-ad-unit keys. Each key places the ad unit ID
 * between a fixed prefix and a suffix naming the value, so every ad unit keeps its own entries.
 */
package ads.pricing

import java.math.BigDecimal

/**
 * Key-value persistence for price discovery state.
 */
interface PriceStore {

    fun getString(key: String): String?

    fun putString(key: String, value: String)

    fun getPrice(key: String): BigDecimal?

    fun putPrice(key: String, value: BigDecimal)

    fun remove(key: String)

    /** Builders for the per-ad-unit storage keys. */
    companion object Keys {

        // Keys differ only in the two segments after the ad unit ID, so no two builders return the
        // same key for one unit.
        fun lastKnownPriceKey(adUnitId: String) =
            "com.a11.yieldOptimizer.$adUnitId.dynamic.lastKnownPrice"

        fun emaPriceKey(adUnitId: String) =
            "com.a11.yieldOptimizer.$adUnitId.hybrid.emaPrice"

        fun highestFloorKey(adUnitId: String) =
            "com.a11.yieldOptimizer.$adUnitId.hybrid.highestFloor"

        fun logSigmaKey(adUnitId: String) =
            "com.a11.yieldOptimizer.$adUnitId.hybrid.logSigma"

        fun modeKey(adUnitId: String) =
            "com.a11.yieldOptimizer.$adUnitId.hybrid.mode"

        fun muKey(adUnitId: String) =
            "com.a11.yieldOptimizer.$adUnitId.hybrid.mu"

        fun nObsKey(adUnitId: String) =
            "com.a11.yieldOptimizer.$adUnitId.hybrid.nObs"

        fun showIntervalEmaKey(adUnitId: String) =
            "com.a11.yieldOptimizer.$adUnitId.cacher.showIntervalEma"
    }
}
