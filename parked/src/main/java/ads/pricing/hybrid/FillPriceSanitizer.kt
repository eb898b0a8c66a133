package ads.pricing.hybrid

import ads.cache2.YieldOptimizerLog
import ads.pricing.AdResult
import ads.pricing.toPlainOrNull
import java.math.BigDecimal

private val billion = BigDecimal.valueOf(1_000_000_000L)

/**
 * Replaces an [AdResult.Fill] whose price is not finite as a double with a fill at the fixed value
 * 1,000,000,000; any other result is returned unchanged.
 */
fun sanitizeFillPrice(result: AdResult, logTag: String): AdResult {
    if (result !is AdResult.Fill) return result

    // A fill without a price is returned unchanged.
    val price = result.price ?: return result
    // BigDecimal has no infinity, but a magnitude beyond the double range converts to infinity
    // here.
    if (!price.toDouble().isFinite()) {
        YieldOptimizerLog.debug(logTag, "update: non-finite fill price ${price.toPlainOrNull()} substituted with ${billion.toPlainOrNull()}")
        return AdResult.Fill(billion)
    }

    return result
}
