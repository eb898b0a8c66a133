package ads.pricing

import java.math.BigDecimal

/**
 * Interface for hooking into the decisions made by the price discovery.
 */
interface PriceDiscoveryCallback {

    /**
     * Selects the next ad to probe.
     *
     * @param context The current [PriceDiscoveryContext] context the decision is based on.
     * @param floorPrice The floor price decided by the price discovery.
     * @return The selected [AdCall] and associated price, or `null` to skip the probe cycle.
     */
    fun requestFloor(
        context: PriceDiscoveryContext,
        floorPrice: BigDecimal,
    ): Pair<AdCall, BigDecimal>?

    /**
     * Resets the state.
     */
    fun reset()

    /**
     * Reports a probe result.
     *
     * @param adUnitId Unit ID of the ad call.
     * @param requestedPrice The price that was requested for the ad call.
     * @param result The [AdResult2] from the ad call.
     */
    fun reportResult(
        adUnitId: String,
        requestedPrice: BigDecimal,
        result: AdResult2
    )

    /**
     * Creates data for an event.
     *
     * @param outputExt Optional output extension.
     * @return Map containing the event data, or `null`.
     */
    fun makeEventData(outputExt: OutputExt? = null): Map<String, Any?>?
}
