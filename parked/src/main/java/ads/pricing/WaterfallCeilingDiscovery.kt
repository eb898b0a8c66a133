package ads.pricing

import androidx.annotation.RestrictTo
import app.cacher.Logger2
import java.math.BigDecimal

/**
 * Decorator [PriceDiscovery] that adds an AdMob waterfall ceiling to the calls suggested by an inner strategy.
 *
 * Delegates bid price suggestions to [innerDiscovery] and, for calls whose input ext carries AdMob
 * waterfall price points, adds a ceiling based on the configured number of waterfall calls.
 *
 * @param innerDiscovery The wrapped discovery that provides bid prices.
 * @param maxWfCalls The configured waterfall depth.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class WaterfallCeilingDiscovery(
    private val innerDiscovery: PriceDiscovery,
    private val maxWfCalls: Int,
) : PriceDiscovery {

    init { log("init: maxWFCalls=$maxWfCalls") }

    private fun log(message: String) {
        Logger2.instance.log(TAG, message)
    }

    // Delegate -------------------------------------------------------------------------------------------------

    override val state: Map<String, Any?>
        get() = (innerDiscovery.state ?: emptyMap()) + mapOf(KEY_MAX_WF_CALLS to maxWfCalls)

    // next/update ---------------------------------------------------------------------------------------------

    override fun next(context: PriceDiscoveryContext, floorPrice: BigDecimal): Pair<AdCall, BigDecimal>? {
        log("next: for floorPrice=${floorPrice.formatPrice()}")

        val result = innerDiscovery.next(context, floorPrice)
        if (result == null) {
            log("next: inner PD returned null, returning null")
            return null
        }

        val (adCall, price) = result
        log("next: inner PD returned adCallID=${adCall.id}, price=${price.formatPrice()}")

        // Always clear output ext — each PF is responsible for its own outputExt
        val callWithoutExt = adCall.copy(outputExt = null)

        // A null ext, or an ext of any other type, passes through with no ceiling but still has
        // its output ext cleared.
        val admobExt = adCall.inputExt as? WaterfallPricing.PricePoints ?: run {
            log("next: no AdMob input ext, returning adCallID=${adCall.id}, price=${price.formatPrice()}")
            return callWithoutExt to price
        }
        if (admobExt.pricePoints.isEmpty()) {
            log("next: no AdMob input ext, returning adCallID=${adCall.id}, price=${price.formatPrice()}")
            return callWithoutExt to price
        }

        val prices = admobExt.pricePoints
        log("next: WF price points=${prices.formatList()}")

        // Anchor: first WF price point above the bid price
        val anchorIndex = prices.indexOfFirst { it > price }
        // No ceiling is set when the bid is already above every point, because there is nothing
        // above it to anchor on.
        if (anchorIndex < 0) {
            log("next: price=${price.formatPrice()} exceeds all WF price points, no ceil set, returning adCallID=${adCall.id}, price=${price.formatPrice()}")
            return callWithoutExt to price
        }

        // Walk forward by (maxWfCalls - 1) rungs from the anchor
        val ceilIndex = anchorIndex + (maxWfCalls - 1)
        // Example: prices [1.0, 2.0, 3.0, 4.0], bid 1.5, maxWfCalls 2 gives anchor 1, ceilIndex 2
        // and ceiling (3.0 + 4.0) / 2 = 3.5. With maxWfCalls 1 the ceiling is the midpoint just
        // above the anchor point.
        val ceilingPrice =
            if (ceilIndex >= prices.size - 1) {
                // With no point after ceilIndex to average with, the ceiling is 20% above the last
                // point. Example: last point 4.0 gives 4.8.
                prices[prices.size - 1] * CEIL_MULTIPLIER
            } else {
                (prices[ceilIndex] + prices[ceilIndex + 1]).divide(TWO)
            }

        log("next: returning adCallID=${adCall.id}, price=${price.formatPrice()}, ceil=${ceilingPrice.formatPrice()} (ceilIndex=$ceilIndex)")
        // Only outputExt changes; the inner price is returned as is.
        return callWithoutExt.copy(outputExt = PriceCeiling.CeilingPrice(ceilingPrice)) to price
    }

    override fun update(adCallId: String, requestedPrice: BigDecimal, result: BidResult) {
        log("update: adCallID=$adCallId, requestedPrice=${requestedPrice.formatPrice()}, result=$result")
        // Updates and resets go straight to the inner discovery because this decorator keeps no
        // state of its own.
        innerDiscovery.update(adCallId, requestedPrice, result)
    }

    override fun clearState() {
        log("clearState")
        innerDiscovery.clearState()
    }

    companion object {
        private const val TAG = "AdMobDynamicPriceDiscovery"
        private const val KEY_MAX_WF_CALLS = "mWC"
        private val TWO = BigDecimal.valueOf(2)
        private val CEIL_MULTIPLIER = BigDecimal("1.2")
    }
}
