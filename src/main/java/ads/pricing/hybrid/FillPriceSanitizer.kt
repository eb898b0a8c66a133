package ads.pricing.hybrid

import ads.cache2.YieldOptimizerLog
import ads.pricing.AdResult2
import ads.pricing.toPlainOrNull
import java.math.BigDecimal

private val billion = BigDecimal.valueOf(1_000_000_000L)

/**
 * Replaces an [AdResult2.Fill] whose price is not finite as a double with a fill at the fixed value
 * 1,000,000,000; any other result is returned unchanged.
 */
fun sanitizeFillPrice(result: AdResult2, logTag: String): AdResult2 {
    if (result !is AdResult2.Fill) return result

    // A fill without a price is returned unchanged.
    val price = result.price ?: return result
    // BigDecimal has no infinity, but a magnitude beyond the double range converts to infinity
    // here.
    if (!price.toDouble().isFinite()) {
        YieldOptimizerLog.debug(logTag, "update: non-finite fill price ${price.toPlainOrNull()} substituted with ${billion.toPlainOrNull()}")
        return AdResult2.Fill(billion)
    }

    return result
}
