package ads.pricing

import java.math.BigDecimal
import ads.cache2.YieldOptimizerLog

/**
 * Discovers the price for dynamic [AdCall]s.
 *
 * Each request asks for the last known fill price (or [defaultPrice] while none is known) multiplied by
 * one of the [searchPoints], never below the floor price or the highest cached price. A request with no
 * active calls uses the first search point; later requests walk the search points from the last one
 * down to the first and then start over. An effective fill stores its price as the new last known price,
 * persisted in [stateStore], and restarts the walk.
 *
 * Event data keys: `t`, `sP`, `dP`, `lKP`, `i`.
 */
class GenericDynamicPriceDiscovery(
    searchPoints: List<Double>,
    private val defaultPrice: BigDecimal,
    adUnitId: String,
    private val stateStore: PriceStore,
    penaltyBoxForced: Boolean,
) : PriceDiscoveryCallback {
    /** Multipliers applied to the base price. */
    private val searchPoints: List<BigDecimal>

    /** The [PriceStore] key the last known price is persisted under, for this ad unit. */
    private val adUnitKey: String

    /** Last known fill price; `null` until one is known. */
    private var lastKnownPrice: BigDecimal?

    /** Index of the search point used by the next normal request. */
    private var index: Int

    /** Monitors the stability of fill prices in this session. */
    private val penaltyBox: PriceStabilityMonitor

    /** Serializes the mutable state below (`lastKnownPrice`, `index`, `penaltyBox`) across threads. */
    private val lock = Any()

    init {
        // An empty list would make the starting index -1, and searchAt would fail on
        // searchPoints[nextIdx] at the first request.
        require(searchPoints.isNotEmpty()) { "searchPoints must not be empty" }
        this.searchPoints = searchPoints.map { it.toBigDecimal() }
        this.adUnitKey = PriceStore.lastKnownPriceKey(adUnitId)
        this.lastKnownPrice = stateStore.getPrice(adUnitKey)
        // Normal requests start at the last search point.
        this.index = this.searchPoints.size - 1

        this.penaltyBox = PriceStabilityMonitor(penaltyBoxForced)

        logInfo("init search: searchPoints=${this.searchPoints.formatList()}, defaultPrice=${defaultPrice.toPlainOrNull()}, adUnitId=$adUnitId, persistedLastKnownPrice=${lastKnownPrice.toPlainOrNull()}")
    }

    // Diagnostic log wrappers tagged with TAG.
    private fun logInfo(message: String) = YieldOptimizerLog.info(TAG, message)
    /**
     * Warnings go to the debug level, not a separate warning level.
     */
    private fun logWarning(message: String) = YieldOptimizerLog.debug(TAG, message)

    /** Request with no active calls — searches at the first search point. */
    private fun coldStart(
        context: PriceDiscoveryContext,
        floorPrice: BigDecimal,
    ): Pair<AdCall, BigDecimal>? {
        logInfo("next cold")
        // A cold start does not read or move the index, so the walk of normal requests continues
        // where it was.
        return searchAt(context, floorPrice, 0)
    }

    /**
     * Computes `requestedPrice = max((lastKnownPrice ?: defaultPrice) × searchPoints[nextIdx], floorPrice, highestCachedPrice)`
     * and pairs it with the first call in the pool, if that call is dynamic.
     */
    private fun searchAt(
        context: PriceDiscoveryContext,
        floorPrice: BigDecimal,
        nextIdx: Int,
    ): Pair<AdCall, BigDecimal>? {
        logInfo("next internal: nextIndex=$nextIdx, floorPrice=${floorPrice.toPlainOrNull()}, context=$context")
        // Worked example: lastKnownPrice 2.0 × search point 1.5 gives 3.00. A floor of 2.5 leaves
        // 3.00, and a highest cached price of 4 raises it to 4.
        val base = lastKnownPrice ?: defaultPrice
        // Proposed search price
        val proposedPrice = base.multiply(searchPoints[nextIdx])
        // Never request less than the caller's floor price.
        var nextPrice = proposedPrice.max(floorPrice)
        logInfo("next internal: requestedPrice=${nextPrice.toPlainOrNull()}")

        // Never request less than the highest cached price.
        context.maxCachedPrice()?.let { maxCached ->
            logInfo("next internal: highestCachedPrice=${maxCached.toPlainOrNull()}")
            nextPrice = nextPrice.max(maxCached)
        }

        // Only the first call in the pool is looked at. If it is not dynamic, the result is null
        // even when a later call is dynamic.
        val call = context.firstInPool()
        if (call == null) {
            logInfo("next internal: no ad call in pool")
            return null
        }
        logInfo("next internal: adCallID=${call.id}")

        // The when is exhaustive over CallType, so a new call type must get its own branch here.
        return when (call.callType) {
            CallType.Dynamic -> {
                call to nextPrice
            }

            is CallType.Fixed -> {
                // Only dynamic calls are supported here.
                logWarning("next internal: fixed calls not supported, adCallID=${call.id}")
                null
            }
            CallType.AdMobPro -> {
                logWarning("next internal: AdMob Pro calls not supported, adCallID=${call.id}")
                null
            }
        }
    }

    /**
     * Request with active calls — searches at the current index and moves the index down by one,
     * wrapping to the last search point after the first. The index is restored when no call is available.
     */
    private fun nextNormal(
        context: PriceDiscoveryContext,
        floorPrice: BigDecimal,
    ): Pair<AdCall, BigDecimal>? {
        logInfo("next normal")
        // With three search points the normal walk uses indices 2, 1, 0, 2, 1, 0… At 0, the index
        // wraps to the last point instead of going to -1.
        val prev = index
        if (prev == 0) {
            resetIndex()
        } else {
            index -= 1
        }
        logInfo("advance index: prev=$prev, newIndex=$index")
        val result = searchAt(context, floorPrice, prev)
        // Restoring the index means a request that finds no dynamic call does not use up a search
        // point.
        if (result == null) {
            index = prev
            logInfo("reverting index back to $prev (no call available)")
        }
        return result
    }

    /** Resets the search index to the last search point. */
    private fun resetIndex() {
        index = searchPoints.size - 1
    }

    /** Uses [nextNormal] when the context has active calls, [coldStart] otherwise. */
    override fun requestFloor(
        context: PriceDiscoveryContext,
        floorPrice: BigDecimal,
    ): Pair<AdCall, BigDecimal>? =
        synchronized(lock) {
            if (context.hasActive()) nextNormal(context, floorPrice) else coldStart(context, floorPrice)
        }

    /** Clears the last known price, in memory and in [stateStore], and resets the search index. */
    override fun reset() {
        synchronized(lock) {
            lastKnownPrice = null
            resetIndex()
            // The persisted price is removed too, so a new instance for this ad unit falls back to
            // defaultPrice.
            stateStore.remove(adUnitKey)
            logInfo("clearState: lastKnownPrice cleared, index reset")
        }
    }

    /**
     * An effective `Fill` stores its price as the last known price and resets the index; a fill without
     * a price counts only if the requested price is above the last known one. `NoFill` changes nothing.
     */
    override fun reportResult(
        adCallId: String,
        requestedPrice: BigDecimal,
        result: AdResult2,
    ): Unit =
        synchronized(lock) {
            logInfo("update: adCallID=$adCallId, requestedPrice=${requestedPrice.toPlainOrNull()}, result=$result")

            // Track this observation for volatility detection
            penaltyBox.recordResult(requestedPrice, result)

            // A fill counts when its price is stable against the requested price or the penalty box is inactive.
            val (filledPrice, isEffectivelyFilled) =
                when (result) {
                    is AdResult2.Fill -> {
                        // isStable compares the requested price with the filled price. While the
                        // penalty box is inactive, any fill counts.
                        result.price to
                            (!PriceStabilityMonitor.isDifferentFrom(requestedPrice, result.price) || !penaltyBox.shouldSkip())
                    }

                    // NoFill never counts, so it never touches lastKnownPrice, the store or the
                    // index.
                    AdResult2.NoFill -> {
                        null to false
                    }
                }

            logInfo("update: adCallID=$adCallId, penaltyBoxActive=${penaltyBox.shouldSkip()}, effectiveFilled=$isEffectivelyFilled")

            // A fill with no price of its own counts only when requestedPrice is above
            // lastKnownPrice, or above zero while none is known. Example: with lastKnownPrice 2.0,
            // requesting 1.5 is ignored and requesting 2.5 stores 2.5.
            val isUnpricedFillNotAbove = filledPrice == null && (requestedPrice <= (lastKnownPrice ?: BigDecimal.ZERO))
            if (isEffectivelyFilled && !isUnpricedFillNotAbove) {
                val newActual = filledPrice ?: requestedPrice
                lastKnownPrice = newActual
                // Persisting the price under adUnitKey lets the next instance for the same ad unit
                // start from it in init.
                stateStore.putPrice(adUnitKey, newActual)
                // After a fill, the next normal request starts again from the last search point.
                resetIndex()
                logInfo("update fill: newLastKnownPrice=${newActual.toPlainOrNull()}, newIndex=$index")
            }
        }

    /** Event data `{t:"search", sP, dP, lKP, i}`. */
    override fun makeEventData(outputExt: OutputExt?): Map<String, Any?> =
        synchronized(lock) {
            mapOf(
                "t" to "search",
                "sP" to searchPoints,
                "dP" to defaultPrice,
                "lKP" to lastKnownPrice,
                "i" to index,
            )
        }

    private companion object {
        const val TAG = "GenericDynamicPriceDiscovery"
    }
}
