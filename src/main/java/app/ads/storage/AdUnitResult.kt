/*
 * Wraps an ad adapter with a mutable state that starts at READY, and derives the showable and
 * expired flags by checking that state against the adapter's own state collections.
 */
package app.ads.storage

import ad.adapter.AdAdapter
import adformat.siriusLogger
import java.math.BigDecimal

/**
 * Wrapped ad result with its state in the inventory
 */
open class AdUnitResult(
    open val adAdapter: AdAdapter
) {
    var price: BigDecimal? = null
        private set

    var shownTimeInterval: Long = 0
        protected set

    var state: AdResultState = AdResultState.READY

    /**
     * False if rewardedRequests is null, otherwise whether it contains the current state.
     */
    val isExpiredByAdapter get() = adAdapter.rewardedRequests?.contains(state) ?: false

    val isShownByAdapter get() = adAdapter.bids?.contains(state) ?: false

    override fun toString() =
        "AdUnitResult(adProviderId=${adAdapter.adapterName}, state=${state.name}, shownTimeInterval=${shownTimeInterval}"

    open fun updateShownTimeInterval(timeInterval: Long) {
        siriusLogger.run {
            info("${adAdapter.adapterName} updateShownTimeInterval(timeInterval) - Entry")
            // Showing expires the result at once, and the storage then reports such updates as
            // consumed.
            state = AdResultState.EXPIRED
            shownTimeInterval = timeInterval
            info("${adAdapter.adapterName} updateShownTimeInterval() - Exit($state)")
        }
    }
}
