/*
 * Contract for building a bid request from a bidder and a payload, sending it through the given
 * fetcher, and returning the response.
 */
package app.rtb.notification

import app.rtb.params.RtbBidder
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbAdapterPayload

interface RtbBidHandler {
    fun fetchBid(
        rtbFetcher: RtbFetcher,
        rtbBidder: RtbBidder,
        rtbAdapterPayload: RtbAdapterPayload,
        selectionId: Long?,
    ): RtbResponse
}
