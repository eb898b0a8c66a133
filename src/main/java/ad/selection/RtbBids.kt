/*
 * Picks the RTB bid an adapter may render. findWinningRtbBid scans the bids from the end and
 * returns the last one isRtbBidValid accepts; it returns null for a null context, a null bid list
 * or no match. A bid is valid when its bidder payload has renderer ids, its requestTimeMillis is
 * not in the past, its price is at least the adapter's kvtT, and the renderer ids contain the
 * adapter name.
 */
package ad.selection

import ad.adapter.AdAdapter
import ad.adapter.kvtT
import adformat.getSiriusLogger
import app.rtb.notification.BidData

internal fun AdRequestContext?.findWinningRtbBid(adAdapter: AdAdapter): BidData? {
    return this
        ?.rtbContexts
        ?.lastOrNull {
            isRtbBidValid(it, adAdapter)
        }
}

internal fun isRtbBidValid(
    winningRequestContext: BidData?,
    adAdapter: AdAdapter
): Boolean {
    val selectedAdRendererName = adAdapter.adapterName
    val rtbAdaptiveFloorPrice = adAdapter.kvtT

    if (winningRequestContext == null) {
        return false
    }

    if (winningRequestContext.bidderPayload == null ||
        winningRequestContext.bidderPayload?.rendererIds == null
    ) {
        getSiriusLogger().debug("isRtbBidValid() - winningContext does not contain a bid, bidder or renderer.")
        return false
    }

    // requestTimeMillis acts as an expiry: a value 1,000 ms behind now fails, and a price equal to
    // the floor below passes.
    if (winningRequestContext.requestTimeMillis < System.currentTimeMillis()) {
        getSiriusLogger().debug("isRtbBidValid() - winningContext data is expired.")
        return false
    }

    if (winningRequestContext.price < rtbAdaptiveFloorPrice) {
        getSiriusLogger().debug("isRtbBidValid() - winningContext bid price is lower than threshold.")
        return false
    }

    if (winningRequestContext
            .bidderPayload
            ?.rendererIds
            ?.contains(selectedAdRendererName) == true
    ) {
        return true
    }

    getSiriusLogger()
        .debug("isRtbBidValid() - winningContext bidder renderers does not contain selected adapter for rendering.")

    return false
}
