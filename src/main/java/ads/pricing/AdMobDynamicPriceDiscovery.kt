/*
 * Wraps another PriceDiscoveryCallback and passes requestFloor, reset and reportResult through to
 * it, logging each call. When the inner callback returns an AdCall whose InputExt.AdMob has WF
 * price points, the returned call gets an OutputExt.AdMob ceil derived from those points and
 * maxWFCalls. Otherwise the call is returned with its outputExt cleared. makeEventData adds
 * maxWFCalls and that ceil to the inner callback's event data. The class keeps no state of its
 * own, so reset only clears the inner one.
 */
package ads.pricing

import ads.cache2.YieldOptimizerLog
import java.math.BigDecimal

internal class AdMobDynamicPriceDiscovery(
    private val innerPD: PriceDiscoveryCallback,
    private val maxWFCalls: Int
) : PriceDiscoveryCallback {

    init {
        log("init: maxWFCalls=$maxWFCalls")
    }

    private fun log(s: String) {
        YieldOptimizerLog.info("AdMobDynamicPriceDiscovery", s)
    }

    override fun requestFloor(
        context: PriceDiscoveryContext,
        floorPrice: BigDecimal
    ): Pair<AdCall, BigDecimal>? {
        log("next: for floorPrice=${floorPrice.toPlainOrNull()}")
        val innerPDResponse = innerPD.requestFloor(context, floorPrice)
        if (innerPDResponse == null) {
            log("next: inner PD returned null, returning null")
            return null;
        }
        val (adCall, adCallPrice) = innerPDResponse
        log("next: inner PD returned adCallID=${adCall.id}, price=${adCallPrice.toPlainOrNull()}")

        // Drops any outputExt set by the inner callback, so the only ext on the returned call is
        // the ceil computed below.
        val cleanAdCall = adCall.copy(outputExt = null)

        // take the WF price points from the InputExt
        var wfPricePoints: List<BigDecimal>? = null
        when (val inputExt = cleanAdCall.inputExt) {
            is InputExt.AdMob ->
                if (inputExt.wfPricePoints.isNotEmpty()) {
                    wfPricePoints = inputExt.wfPricePoints
                }

            else -> {}
        }
        // An empty point list is treated like a missing AdMob ext, since it leaves nothing to
        // place a ceil against.
        if (wfPricePoints == null) {
            log("next: no AdMob input ext, returning adCallID=${cleanAdCall.id}, price=${adCallPrice.toPlainOrNull()}")
            return Pair(cleanAdCall, adCallPrice)
        }
        log("next: WF price points=${wfPricePoints.formatList()}")

        // index of the first WF price point above the price, -1 if there is none
        val firstHigherIndex = wfPricePoints.indexOfFirst {
            it > adCallPrice
        }
        var ceil: BigDecimal
        // A price equal to or above every point returns the call without a ceil.
        if (firstHigherIndex < 0) {
            log("next: price=${adCallPrice.toPlainOrNull()} exceeds all WF price points, no ceil set, returning adCallID=${cleanAdCall.id}, price=${adCallPrice.toPlainOrNull()}")
            return Pair(cleanAdCall, adCallPrice)
        }
        // The ceil lands maxWFCalls - 1 points above the first point over the price. For example,
        // points [1,2,3,4,5] with price 1.5 and maxWFCalls 2 give firstHigherIndex 1 and ceilIndex
        // 2.
        val ceilIndex = firstHigherIndex + (maxWFCalls - 1)

        // This branch is also taken when ceilIndex is the last index, where no next point exists.
        // With maxWFCalls 4 in the example, ceilIndex 4 gives ceil 5 × 1.2 = 6.0.
        if (ceilIndex >= wfPricePoints.size - 1) {
            ceil = wfPricePoints.last() * CEIL_MULTIPLIER
        } else {
            // The ceil is the midpoint of the chosen point and the next one, 3.5 in the example.
            // Halving a finite decimal is exact, so the unrounded divide does not throw.
            ceil = (wfPricePoints[ceilIndex] + wfPricePoints[ceilIndex + 1]).divide(TWO)
        }
        log("next: returning adCallID=${adCall.id}, price=${adCallPrice.toPlainOrNull()}, ceil=${ceil.toPlainOrNull()} (ceilIndex=${ceilIndex})")
        return Pair(
            cleanAdCall.copy(outputExt = OutputExt.AdMob(ceil)),
            adCallPrice
        )
    }

    override fun reset() {
        log("clearState")
        innerPD.reset()
    }

    override fun reportResult(
        adCallId: String,
        requestedPrice: BigDecimal,
        result: AdResult2
    ) {
        log("update: adCallID=${adCallId}, requestedPrice=${requestedPrice.toPlainOrNull()}, result=${result}")
        innerPD.reportResult(adCallId, requestedPrice, result)
    }

    override fun makeEventData(outputExt: OutputExt?): Map<String, Any?> {
        // Later map entries win on duplicate keys, so mWC and wC replace same-named inner keys; wC
        // is added only for an AdMob outputExt.
        return innerPD.makeEventData().orEmpty() + mapOf("mWC" to maxWFCalls) +
                (outputExt as? OutputExt.AdMob)?.let { out -> mapOf("wC" to out.ceil) }.orEmpty()
    }

    private companion object {
        private val TWO = BigDecimal.valueOf(2)
        // when the ceil index reaches the top WF price point, push ceil 20% above it
        private val CEIL_MULTIPLIER = "1.2".toBigDecimal()
    }

}
