/*
 * Exposes a bid response config and bidder payloads keyed by string; either one may be null.
 */
package app.rtb

import androidx.annotation.RestrictTo
import app.bidding.rtb.BidResponseData
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbBidderPayload

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface RtbBidderProvider {
    val config: BidResponseData?
    val bidderPayloads: Map<String, RtbBidderPayload>?
}
