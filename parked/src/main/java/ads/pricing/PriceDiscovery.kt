package ads.pricing

import androidx.annotation.RestrictTo
import java.math.BigDecimal

/**
 * Strategy that drives waterfall price-discovery for a single ad unit.
 *
 * It decides which price to request next, which ad call from [PriceDiscoveryContext] to use,
 * and when its discovery state is reset.
 *
 * All methods are synchronous. The context argument is the source of which ad calls are available.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface PriceDiscovery {

    /**
     * Picks the next call and the price to request it with, or null if no call is available.
     *
     * The discovery implementation decides which path to take; there is no separate interface method.
     *
     * @param floorPrice The floor price passed by the caller.
     * @return The call (and price) to request next, or null if the pool has nothing suitable.
     */
    fun next(
        context: PriceDiscoveryContext,
        floorPrice: BigDecimal,
    ): Pair<AdCall, BigDecimal>?

    fun update(adCallId: String, requestedPrice: BigDecimal, result: BidResult)

    /**
     * Resets all discovery state.
     */
    fun clearState()

    /**
     * Snapshot of mutable discovery state.
     */
    val state: Map<String, Any?>?
}
