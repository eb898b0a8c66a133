package app.rtb

import app.rtb.notification.BidData
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbBidderPayload

/** An adapter that takes part in RTB bidding. */
interface RtbBiddingSource {
    /**
     * May return null when no bidders are configured.
     */
    fun getBidders2(): Map<String, RtbBidderPayload>?

    val winningContext: BidData?
}
