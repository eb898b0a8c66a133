package app.pricing.hybrid

import androidx.annotation.RestrictTo
import ads.pricing.AdCall
import ads.pricing.BidResult
import ads.pricing.FloorStrategy
import ads.pricing.PriceDiscovery
import ads.pricing.PriceDiscoveryContext
import pricing.formatPrice
import util.Logger2
import java.math.BigDecimal

/**
 * A [PriceDiscovery] that works on a pool of **fixed-floor** ad calls.
 *
 * Because every [ad call][AdCall] in the pool has a *fixed* floor price, the strategy does not bid
 * a price of its own -- it *chooses one slot* and bids that slot's floor. It does so by keeping an
 * inner **dynamic** strategy (a [HybridDynamicPriceDiscovery]) to estimate a price, then *snapping*
 * that estimate onto one of the fixed slots of the pool.
 *
 * ## Virtual calls -- what the inner strategy is actually given
 *
 * The inner dynamic strategy is given **virtual calls, not the caller's ad calls**. [selectSlot]
 * hands it ten `virtualCalls` (`virtual-tmp-1`...`virtual-tmp-10`, all [FloorStrategy.DynamicFloor])
 * as the pool, and as the active list either nothing (when cold) or the first of those virtual calls.
 *
 * ## How the estimate is snapped
 *
 * Given a calculated `calcPrice`:
 * 1. **Within `snapPercent`** -- if any *fixed* call's floor lies within `calcPrice * snapPercent`
 *    of `calcPrice`, bid the *closest* of those floors (the lower one on a tie).
 * 2. **Otherwise snap down** -- bid the highest fixed floor at or below `calcPrice`.
 * 3. **Otherwise, if cold** ([PriceDiscoveryContext.hasActive] is false): snap up to the lowest
 *    fixed floor above `calcPrice`.
 * 4. Otherwise skip the call.
 *
 * Every non-call is logged with the reason.
 *
 * @param inner The dynamic strategy that calculates the price estimate.
 * @param snapPercent The snap proximity: how close (plus or minus, as a fraction of the calculated
 *   price) a fixed floor has to be for the closest such floor to be used. Must be in `[0, 1]`;
 *   `0` turns this step off.
 * @param floorPrices A map of fixed-floor call id -> floor price -- used only for [describe] info;
 *   it does *not* change how a call is bid.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class HybridFixedPriceDiscovery(
    private val inner: HybridDynamicPriceDiscovery,
    private val snapPercent: Double,
    floorPrices: Map<String, BigDecimal>,
) : PriceDiscovery {

    /**
     * Guards all state reached from the public entry points, including the inner strategy, which
     * is only called while this lock is held.
     */
    private val lock = Any()
    private val floorPrices: Map<String, BigDecimal>
    private val snapRatio: BigDecimal
    /** Virtual calls handed to the inner strategy (all [FloorStrategy.DynamicFloor]). */
    private val slots: List<AdCall>
    /** A single virtual call, handed to the inner strategy as the active list when not cold. */
    private val fallbackSlots: List<AdCall>

    init
    {
        // NaN also fails this range check, so it is rejected the same way as out-of-range values.
        require(snapPercent in 0.0..1.0) { "snapPercent must be in [0, 1]" }
        logInfo("init: snapPercent=$snapPercent")
        // Copied so that later changes to the caller's map do not show up in describe().
        this.floorPrices = floorPrices.toMap()
        // BigDecimal.valueOf goes through Double.toString, so 0.1 becomes exactly 0.1 rather than
        // its long binary expansion.
        snapRatio = BigDecimal.valueOf(snapPercent)
        slots = (1..10).map { AdCall(id = "virtual-tmp-$it", strategy = FloorStrategy.DynamicFloor) }
        // The active list is taken from the pool, so the inner strategy sees an active call that
        // is also in its pool.
        fallbackSlots = listOf(slots.first())
    }

    private fun logInfo(message: String) = Logger2.info(TAG, message)

    private fun logWarning(message: String) = Logger2.warning(TAG, message)

    /** Every *fixed* ad call's (call, floor) pair; dynamic calls are skipped (this strategy is fixed-only). */
    private fun collectFixedCalls(context: PriceDiscoveryContext):List<Pair<AdCall, BigDecimal>>
    {
        return context.pool.mapNotNull{ call ->
            when (val strategy = call.strategy) {
                is FloorStrategy.FixedFloor -> {
                    // A negative floor is only warned about; the call stays a candidate and can
                    // still be chosen.
                    if (strategy.floorPrice < BigDecimal.ZERO) {
                        logWarning("next: fixed ad call '${call.id}' has a negative floorPrice=${strategy.floorPrice.formatPrice()}")
                    }
                    call to strategy.floorPrice
                }
                FloorStrategy.DynamicFloor -> {
                    logWarning("next: expects only fixed calls, ignoring dynamic call '${call.id}'")
                    null
                }
            }
        }
    }

    /**
     * Asks the inner strategy for a price and chooses which fixed slot to bid for it (see the class
     * docs). `null` when no fixed slot can be chosen.
     */
    private fun selectSlot(context: PriceDiscoveryContext, floorPrice: BigDecimal): Pair<AdCall, BigDecimal>?
    {
        // Returns before the inner strategy is asked when there is nothing it could be snapped to.
        val fixed = collectFixedCalls(context)
        if (fixed.isEmpty())
        {
            logInfo("next: no fixed ad call in the pool, no call made")
            return null
        }

        // Read once and used twice: for the inner active list and to allow snapping up.
        val cold = !context.hasActive()
        // The inner strategy never sees the real calls. It only learns whether something is
        // active; all other context fields are kept.
        val subContext = context.copy(pool = slots, active = if (cold) emptyList() else fallbackSlots )

        // Only the price is used; the virtual call the inner strategy picked is dropped.
        val calcPrice = inner.selectPrice(subContext, floorPrice)?.second
        if( calcPrice == null )
        {
            logInfo("next: inner returned no price, no call made")
            return null
        }

        // Order matters: the within-range step may pick a floor above calcPrice before snapping
        // down is tried.
        snapWithin(fixed, calcPrice)?.let { return it }
        snapDown(fixed, calcPrice)?.let { return it }
        if( cold )
        {
            return snapUp(fixed, calcPrice)
        }
        logInfo("next: no fixed slot at or below calcPrice=${calcPrice.formatPrice()} and not cold, no call made")
        return null
    }

    /** Step 1: the closest fixed slot within `[calcPrice*(1-p), calcPrice*(1+p)]`. */
    private fun snapWithin(candidates: List<Pair<AdCall, BigDecimal>>, calcPrice: BigDecimal): Pair<AdCall, BigDecimal>?
    {
        // With zero tolerance only exact matches would pass, and snapDown already finds those.
        if (snapPercent <= 0.0) return null
        // Example: calcPrice 2.00, snapPercent 0.1 gives tolerance 0.20, range [1.80, 2.20];
        // floors 1.85 and 2.15 tie at 0.15, so 1.85 wins. A negative calcPrice gives a negative
        // tolerance, so nothing matches.
        val tolerance = calcPrice * snapRatio
        return candidates
            .filter { (_, floor) -> (floor - calcPrice).abs() <= tolerance }
            .minWithOrNull(compareBy({ (_, floor) -> (floor - calcPrice).abs() }, { (_, floor) -> floor }))
            ?.also { (call, floor) ->
                logInfo(
                    "next: snapped calcPrice=${calcPrice.formatPrice()} to the closest " +
                            "slot '${call.id}' at ${floor.formatPrice()} (within ${snapPercent * 100}%)"
                )
            }
    }

    /** Step 2: the highest fixed slot at or below `calcPrice`. */
    private fun snapDown(candidates: List<Pair<AdCall, BigDecimal>>, calcPrice: BigDecimal): Pair<AdCall, BigDecimal>?
    {
        // Example: floors 1.00, 1.50, 3.00 with calcPrice 2.00 give 1.50; a floor equal to
        // calcPrice counts.
        return candidates
            .filter { (_, floor) -> floor <= calcPrice }
            .maxByOrNull { (_, floor) -> floor }
            ?.also { (call, floor) ->
                logInfo(
                    "next: snapped calcPrice=${calcPrice.formatPrice()} down " +
                            "to '${call.id}' at ${floor.formatPrice()}"
                )
            }
    }

    /** Step 3 (cold only): the lowest fixed slot above `calcPrice`. */
    private fun snapUp(candidates: List<Pair<AdCall, BigDecimal>>, calcPrice: BigDecimal): Pair<AdCall, BigDecimal>?
    {
        // Example: floors 3.00 and 5.00 with calcPrice 2.00 give 3.00; null when every floor is at
        // or below calcPrice.
        return candidates
            .filter { (_, floor) -> floor > calcPrice }
            .minByOrNull { (_, floor) -> floor }
            ?.also { (call, floor) ->
                logInfo(
                    "next: cold, snapped calcPrice=${calcPrice.formatPrice()} up " +
                            "to '${call.id}' at ${floor.formatPrice()}"
                )
            }
            ?: run {
                logWarning("next: cold with no slot above calcPrice=${calcPrice.formatPrice()}, no call made")
                null
            }
    }

    override fun describe(): Map<String, Any>  = synchronized(lock) { mapOf(
            "v" to "1.0.0",
            "t" to "hybridFixed",
            "snP" to snapPercent,
            "fP" to floorPrices,
            "iPD" to inner.snapshot(),
        )
    }

    override fun select(context: PriceDiscoveryContext, floorPrice: BigDecimal): Pair<AdCall, BigDecimal>? =
        synchronized(lock) {
            selectSlot(context, floorPrice)
        }

    override fun update(adCallId: String,requestedPrice: BigDecimal,result: BidResult) = synchronized(lock) {
            logInfo("update: adCallID=$adCallId, requestedPrice=${requestedPrice.formatPrice()}, result=$result")
            inner.onUpdate(adCallId, requestedPrice, ResultAdapter.adapt(result, TAG))
        }


    /**
     * The inner strategy is the only mutable state; this class keeps none of its own.
     */
    override fun clearState() = synchronized(lock) {
            logInfo("clearState")
            inner.reset()
        }

    private companion object
    {
        const val TAG = "HybridFixedPriceDiscovery"
    }
}
