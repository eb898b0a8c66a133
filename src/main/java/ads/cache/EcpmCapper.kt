package ads.cache

import ads.cache2.YieldOptimizerLog
import ads.pricing.toPlainOrNull
import java.math.BigDecimal

/**
 * Shared `ecpmUpdateCap` logic.
 *
 * - A configured `ecpmUpdateCap` below the minimum is rejected and the minimum used instead.
 * - A price above the cap is saturated to it — the price is *not* rejected.
 */
internal object EcpmCapper {

    /** The smallest acceptable `ecpmUpdateCap`. Anything below it is rejected — see [clampEcpmCap]. */
    private val MIN_ECPM_CAP = BigDecimal("1000")

    /**
     * Saturate [price] to [cap]: return the cap when [price] is above it, else [price] unchanged.
     * A null [cap] (none configured) returns [price] untouched. Logs the capping.
     */
    fun capPrice(
        price: BigDecimal,
        cap: BigDecimal?,
        adCallId: String,
        what: String,
    ): BigDecimal {
        if (cap == null) return price
        // Kotlin's > on BigDecimal uses compareTo, so scale is ignored. Examples: price 1500 with
        // cap 1200 returns 1200, and a price equal to the cap is returned unchanged.
        return if (price > cap) {
            YieldOptimizerLog.debug(TAG, "$adCallId: $what ${price.toPlainOrNull()} above ecpmUpdateCap ${cap.toPlainOrNull()}, capping it")
            cap
        } else {
            price
        }
    }

    /** [capPrice] for a price that may be absent — passes null through. */
    fun capPriceIfPresent(
        price: BigDecimal?,
        cap: BigDecimal?,
        adCallId: String,
        what: String,
    ): BigDecimal? = price?.let { capPrice(it, cap, adCallId, what) }

    /**
     * Validate a configured `ecpmUpdateCap`: return it as-is, or the minimum if it is below the minimum.
     * A null value (none configured) stays null.
     */
    fun clampEcpmCap(configured: BigDecimal?): BigDecimal? {
        configured ?: return null
        // Using compareTo rather than equals means 1000.00 counts as the minimum and is returned
        // as configured. A value of 500 becomes 1000.
        if (configured.compareTo(MIN_ECPM_CAP) < 0) {
            YieldOptimizerLog.debug(TAG, "ecpmUpdateCap ${configured.toPlainOrNull()} is below the minimum ${MIN_ECPM_CAP.toPlainOrNull()}, using the minimum")
            return MIN_ECPM_CAP
        }
        return configured
    }

    private const val TAG = "EcpmUpdateCap"
}
