package com.elvelin.inventory.navidad.adapters.rtb.communication.dto

/**
 * The RTB bid response body. Only the path that the code in the build reads is here so far
 * (seat bid -> bid -> ext -> prebid -> type, read by ad.adapter.AdAdapterCallbackDispatcherParams);
 * the other fields come with the RTB models, after their checked-in Moshi adapters.
 */
class RtbResponseBody {
    class SeatBid(val bid: List<Bid>) {
        class Bid(val ext: Ext?) {
            class Ext(val prebid: Prebid?) {
                class Prebid(val type: BidType)
            }
        }
    }
}
