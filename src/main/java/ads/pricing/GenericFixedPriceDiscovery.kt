package ads.pricing

import java.math.BigDecimal
import ads.cache2.YieldOptimizerLog

/**
 * Discovers the price for fixed [AdCall]s by walking [adCallOrder].
 *
 * A request with no active calls takes the first call of [adCallOrder] whose fixed price meets the floor.
 * Later requests walk down from the current index to the next call in the pool and move the index past
 * it, wrapping to the last entry. A fill at or above the current index resets the index to the last entry.
 *
 * Event data keys: `t:"fixed"`, `aCO`, `fP`, `i`.
 */
class GenericFixedPriceDiscovery(
    adCallOrder: List<String>,
    floorPrices: Map<String, BigDecimal>,
) : PriceDiscoveryCallback {
    /** Snapshot of the caller's call order. */
    private val adCallOrder: List<String> = adCallOrder.toList()

    /** Snapshot of the caller's floor prices. */
    private val floorPrices: Map<String, BigDecimal> = floorPrices.toMap()

    /** Index into [adCallOrder] for normal requests. */
    private var index: Int = this.adCallOrder.lastIndex

    /** Guards [index]. */
    private val lock = Any()

    init {
        // An empty order would start the index at -1, and every request would then return null.
        require(adCallOrder.isNotEmpty()) { "adCallOrder must not be empty" }
        logInfo("init: adCallOrder=${this.adCallOrder}")
    }

    // Diagnostic log wrappers tagged with TAG.
    private fun logInfo(message: String) = YieldOptimizerLog.info(TAG, message)
    private fun logWarning(message: String) = YieldOptimizerLog.debug(TAG, message)

    /**
     * Request with no active calls: resets [index] and returns the first call of [adCallOrder] whose fixed
     * price is at least [inputFloorPrice]. Ids missing from the pool are skipped; a dynamic or AdMob Pro
     * call ends the search with `null`.
     */
    private fun nextCold(
        context: PriceDiscoveryContext,
        inputFloorPrice: BigDecimal,
    ): Pair<AdCall, BigDecimal>? {
        logInfo("next cold: inputFloorPrice=${inputFloorPrice.toPlainOrNull()}, context=$context")
        // Cold requests reset the index, so the normal requests that follow start from the last
        // entry.
        index = adCallOrder.lastIndex
        // Entries are tried in list order, so earlier ids are preferred whenever they meet the
        // floor.
        for (adCallId in adCallOrder) {
            val call = context.findById(adCallId)
            if (call == null) {
                logWarning("next cold: adCallID=$adCallId not found in pool")
                continue
            }
            when (val callType = call.callType) {
                is CallType.Fixed -> {
                    // BigDecimal comparison ignores scale, so a floor of 2.00 meets an input of
                    // 2.0.
                    if (callType.floorPrice >= inputFloorPrice) {
                        logInfo("next cold: selected adCallID=$adCallId, floorPrice=${callType.floorPrice.toPlainOrNull()}")
                        return call to callType.floorPrice
                    }
                    logInfo(
                        "next cold: skipping adCallID=$adCallId, " +
                            "floorPrice=${callType.floorPrice.toPlainOrNull()} " +
                            "below inputFloorPrice=${inputFloorPrice.toPlainOrNull()}",
                    )
                }
                // A non-fixed call ends the search, even when later entries in the order are
                // fixed.
                CallType.Dynamic -> {
                    logWarning("next cold: dynamic calls not supported, adCallID=$adCallId")
                    return null
                }
                CallType.AdMobPro -> {
                    logWarning("next cold: AdMob Pro calls not supported, adCallID=$adCallId")
                    return null
                }
            }
        }
        logInfo("next cold: no call found for inputFloorPrice=${inputFloorPrice.toPlainOrNull()}")
        return null
    }

    /**
     * Request with active calls: walks down from [index] to the first id found in the pool and moves
     * [index] one below it, wrapping from 0 to the last entry. When no id is found, [index] is reset.
     */
    private fun nextNormal(context: PriceDiscoveryContext): Pair<AdCall, BigDecimal>? {
        logInfo("next normal: context=$context")
        var i = index
        while (i >= 0) {
            val adCallId = adCallOrder[i]
            val call = context.findById(adCallId)
            if (call == null) {
                logInfo("next normal: adCallID=$adCallId not in pool, skipping")
                i--
                continue
            }
            // The index moves before the type check, so a non-fixed call still uses up its slot.
            // Example: with order [a, b, c], index 2 and c missing, b is returned and the index
            // becomes 0. The next request returns a and wraps the index to 2.
            index = if (i > 0) i - 1 else adCallOrder.lastIndex
            when (val callType = call.callType) {
                is CallType.Fixed -> {
                    logInfo(
                        "next normal: selected adCallID=$adCallId, " +
                            "floorPrice=${callType.floorPrice.toPlainOrNull()}, newIndex=$index",
                    )
                    // Normal requests return the call's own fixed price and ignore the caller's
                    // floor price.
                    return call to callType.floorPrice
                }
                CallType.Dynamic -> {
                    logWarning("next normal: dynamic calls not supported, adCallID=$adCallId")
                    return null
                }
                CallType.AdMobPro -> {
                    logWarning("next normal: AdMob Pro calls not supported, adCallID=$adCallId")
                    return null
                }
            }
        }
        // An index whose entries were all missing from the pool starts over at the last entry.
        index = adCallOrder.lastIndex
        logInfo("next normal: no call found in pool, resetting index")
        return null
    }

    /** Uses [nextNormal] when the context has active calls, [nextCold] otherwise. */
    override fun requestFloor(
        context: PriceDiscoveryContext,
        floorPrice: BigDecimal,
    ): Pair<AdCall, BigDecimal>? =
        synchronized(lock) {
            if (context.hasActive()) nextNormal(context) else nextCold(context, floorPrice)
        }

    /** Resets [index] to the last entry of [adCallOrder]. */
    override fun reset() {
        synchronized(lock) {
            index = adCallOrder.lastIndex
            logInfo("clearState: index reset")
        }
    }

    /**
     * `Fill` of an id at or above the current [index] resets it to the last entry; fills of unknown ids
     * are only logged. `NoFill` does nothing.
     */
    override fun reportResult(
        adCallId: String,
        requestedPrice: BigDecimal,
        result: AdResult2,
    ): Unit =
        synchronized(lock) {
            logInfo("update: adCallID=$adCallId, requestedPrice=${requestedPrice.toPlainOrNull()}, result=$result")
            if (result is AdResult2.Fill) {
                // indexOf gives the first position when an id appears more than once.
                val filledIdx = adCallOrder.indexOf(adCallId)
                if (filledIdx == -1) {
                    logWarning("update: called with unknown adCallID '$adCallId'")
                } else {
                    val previousIndex = index
                    // Example: with order [a, b, c], picking c leaves the index at 1. A fill of c
                    // (2 ≥ 1) resets it to 2, while a fill of a (0 < 1) lets the walk continue.
                    if (filledIdx >= previousIndex) {
                        index = adCallOrder.lastIndex
                    }
                    logInfo("update fill: filledIndex=$filledIdx, previousIndex=$previousIndex, newIndex=$index")
                }
            }
        }

    /** Event data `{t:"fixed", aCO, fP, i}`. */
    override fun makeEventData(outputExt: OutputExt?): Map<String, Any?> =
        synchronized(lock) {
            // floorPrices is only reported here and is not used for selection.
            mapOf<String, Any?>(
                "t" to "fixed",
                "aCO" to adCallOrder,
                "fP" to floorPrices,
                "i" to index,
            )
        }

    private companion object {
        const val TAG = "GenericFixedPriceDiscovery"
    }
}
