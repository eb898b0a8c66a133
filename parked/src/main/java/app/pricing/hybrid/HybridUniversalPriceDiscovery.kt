package app.pricing.hybrid

import androidx.annotation.RestrictTo
import ads.pricing.AdCall
import ads.pricing.BidResult
import ads.pricing.FloorStrategy
import ads.pricing.PriceDiscovery
import ads.pricing.PriceDiscoveryContext
import pricing.formatPrice
import app.cacher.Fuzzer
import util.Logger2
import java.math.BigDecimal

/**
 * A [PriceDiscovery] that can work with **any kind** of ad call -- fixed-floor, dynamic, or a mix.
 *
 * An inner [HybridDynamicPriceDiscovery], given only virtual dynamic calls, calculates a price.
 * If the highest cached ad is priced above that, the price is replaced by a fuzz of the cached ad's
 * price. Once such a probe was made, the same cached ad is skipped afterwards, unless the external
 * floor is at or above its price. The resulting price is then handed to a [SnapSearch], which picks
 * the call to make, taking the [NoFillHistory] into account.
 *
 * @param inner The dynamic strategy that calculates the price.
 * @param snapPercent The snap proximity, passed to [SnapSearch].
 * @param snapPercentWide The wide snap proximity, passed to [SnapSearch].
 * @param fixedSearchDepthOnNoFill Passed to [NoFillHistory]; a negative value is clamped to 0.
 * @param floorPrices A map of fixed-floor call id -> floor price -- used only for [describe] info.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class HybridUniversalPriceDiscovery(
    private val inner: HybridDynamicPriceDiscovery,
    snapPercent: Double,
    snapPercentWide: Double,
    fixedSearchDepthOnNoFill: Int,
    floorPrices: Map<String, BigDecimal>,
) : PriceDiscovery {

    /**
     * Guards lastProbed, noFillHistory and the inner strategy across select, update and
     * clearState.
     */
    private val lock = Any()

    /** Picks the call to make for a calculated price (see [SnapSearch]). */
    private val snapSearch = SnapSearch(snapPercent, snapPercentWide)
    /** No-fill prices remembered since the last fill (see [NoFillHistory]). */
    private val noFillHistory = NoFillHistory(fixedSearchDepthOnNoFill)

    /** The price of the cached ad we last deferred to and probed for, if any. */
    private var lastProbed: BigDecimal? = null

    private val floorPrices: Map<String, BigDecimal>
    /** Virtual calls handed to the inner strategy (all [FloorStrategy.DynamicFloor]). */
    private val slots: List<AdCall>
    /** A single virtual call, handed to the inner strategy as the active list when there is an active ad. */
    private val fallbackSlots: List<AdCall>

    init
    {
        // Copied so that later changes to the caller's map do not show up in describe().
        this.floorPrices = floorPrices.toMap()

        slots = (1..10).map { AdCall(id = "virtual-tmp-$it", strategy = FloorStrategy.DynamicFloor) }
        fallbackSlots = listOf(slots.first())

        // Property initializers above run before this block, so the logged depth is the clamped
        // value.
        logInfo(
            "init: snapPercent=${snapSearch.snapPercent}, snapPercentWide=${snapSearch.snapPercentWide}, " +
                    "fixedSearchDepthOnNoFill=${noFillHistory.searchDepth}"
        )
    }

    private fun logInfo(message: String) = Logger2.info(TAG, message)

    private fun logWarning(message: String) = Logger2.warning(TAG, message)

    /**
     * Calculates a price with the inner strategy, adjusts it for a cached ad that beats it, and lets
     * [snapSearch] pick the call (see the class docs). `null` when no call is made.
     */
    private fun selectSlot(context: PriceDiscoveryContext, floorPrice: BigDecimal): Pair<AdCall, BigDecimal>?
    {
        // Checked before lastProbed and the inner strategy are touched, so an empty pool changes
        // no state.
        if( context.pool.isEmpty() )
        {
            logInfo("next: empty pool, no call made")
            return null
        }

        // Read once so that the probe check and the deferral below compare against the same cached
        // price.
        val maxCachedPrice = context.maxCachedPrice()

        // A cached ad we already deferred to and probed for is skipped, unless the external floor
        // is now at or above its price.
        lastProbed?.let { probed ->

            if( maxCachedPrice != null && probed.compareTo(maxCachedPrice) == 0 )
            {
                // When the external floor is at or above the cached price, lastProbed is kept and
                // the code falls through to a new probe.
                if( maxCachedPrice > floorPrice )
                {
                    logInfo("next: cached ad at ${maxCachedPrice.formatPrice()} was already probed for; skipping")
                    return null
                }
                logInfo("next: external floor ${floorPrice.formatPrice()} is at or above the cached ad at ${maxCachedPrice.formatPrice()}; probing anyway")
            }
            else
            {
                logInfo("next: cached ad we deferred to is gone; probing again")
                // compareTo ignores scale, so only a different price (or no cached ad) counts as
                // gone.
                lastProbed = null
            }
        }

        // Cached ads are hidden from the inner strategy; they are handled only by the deferral
        // below.
        val subContext = context.copy(pool = slots, active = if (context.hasActive()) fallbackSlots else emptyList(), cache = emptyList() )
        var calculatedPrice = inner.selectPrice(subContext, floorPrice)?.second

        if( calculatedPrice == null )
        {
            logWarning("next: inner returned no price, no call made")
            return null
        }

        var deferredCached: BigDecimal? = null
        // Strictly greater: a cached ad priced equal to the calculated price is not deferred to.
        if( maxCachedPrice != null && maxCachedPrice > calculatedPrice )
        {
            deferredCached = maxCachedPrice
            // The price goes through Double, so very long decimals are rounded before fuzzing.
            val fuzzedPrice = BigDecimal.valueOf( Fuzzer.fuzz(maxCachedPrice.toDouble(), 0.05))
            logInfo("next: cached ad at ${maxCachedPrice.formatPrice()} beats calculated ${calculatedPrice.formatPrice()}; probing at a fuzz of it, ${fuzzedPrice.formatPrice()}")
            calculatedPrice = fuzzedPrice
        }

        // Searches the caller's real context, not the virtual sub-context.
        val selected = snapSearch.search(context,calculatedPrice, noFillHistory)

        logInfo("next: calcPrice=${calculatedPrice.formatPrice()} -> ${selected?.let { "'${it.first.id}' at ${it.second.formatPrice()}" } ?: "no call"}")

        // Marked as probed only when a call was actually chosen; otherwise the same cached ad can
        // be probed next time.
        if( deferredCached != null && selected != null )
            lastProbed = deferredCached

        return selected
    }

    override fun describe(): Map<String, Any> = synchronized(lock) { mapOf(
        "v" to "1.0.0",
        "t" to "hybridUniversal",
        "sP" to snapSearch.snapPercent,
        "sPW" to snapSearch.snapPercentWide,
        "fSDONF" to noFillHistory.searchDepth,
        "fP" to floorPrices,
        "iPD" to inner.snapshot(),
    )}

    override fun select(context: PriceDiscoveryContext, floorPrice: BigDecimal): Pair<AdCall, BigDecimal>? =
        synchronized(lock) {
            selectSlot(context, floorPrice)
        }

    override fun update(
        adCallId: String,
        requestedPrice: BigDecimal,
        result: BidResult
    ) = synchronized(lock) {
            logInfo("update: adCallID=$adCallId, requestedPrice=${requestedPrice.formatPrice()}, result=$result")
            // A fill ends the no-fill streak and frees the cached ad from the probe skip.
            if (result is BidResult.Fill) {
                noFillHistory.clear()
                lastProbed = null
            }
            inner.onUpdate(adCallId, requestedPrice, ResultAdapter.adapt(result, TAG))
        }


    override fun clearState() = synchronized(lock) {

        logInfo("clearState")
        noFillHistory.clear()
        lastProbed = null
        inner.reset()
    }

    private companion object
    {
        const val TAG = "HybridUniversalPriceDiscovery"
    }
}
