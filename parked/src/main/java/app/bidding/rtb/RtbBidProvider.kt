/*
 * Single-method contract for obtaining a bid from a fetcher, bidder, adapter payload and optional
 * selection id, returned as a BidResult.
 */
package app.bidding.rtb

import androidx.annotation.RestrictTo

import app.rtb2.RtbBidder

import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbAdapterPayload

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
fun interface RtbBidProvider {
  fun fetchBid(rtbFetcher: RtbFetcher, rtbBidder: RtbBidder, rtbAdapterPayload: RtbAdapterPayload, selectionId: Long?): BidResult
}
