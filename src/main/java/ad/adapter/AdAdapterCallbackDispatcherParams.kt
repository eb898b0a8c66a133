/*
 * Collects optional revenue and creative details for an adapter. The factory fills revenue
 * partner, creative id and campaign id from the winning context's pixel params, but only when the
 * adapter is an RtbBiddingSource. It takes the creative type from the request context's bid data.
 */
package ad.adapter

import app.rtb.RtbBiddingSource

data class AdAdapterCallbackDispatcherParams(
    val revenuePartner: String? = null,
    val kvtT: Double? = null,
    val creativeId: String? = null,
    val campaignId: String? = null,
    val score: Double? = null,
    val adjustedScoreFactor: Double? = null,
    val revenue: String? = null,
    val revenuePrecision: String? = null,
    val creativeType: String? = null
) {
    companion object Factory {
        fun fromAdAdapter(adAdapter: AdAdapter): AdAdapterCallbackDispatcherParams {
            val rtbAdapter = adAdapter as? RtbBiddingSource
            val pixelParams = rtbAdapter?.winningContext?.pixelParams
            val mc4rtbPartner = pixelParams?.get("revenuePartner")
            val creativeId = pixelParams?.get("creativeId")
            val campaignId = pixelParams?.get("campaignId")
            // Only the first bid is read, and any null link in this chain leaves creativeType
            // null.
            val creativeType =
                adAdapter.requestContext?.rtbBid?.seatBid?.bid?.firstOrNull()?.let { bid ->
                    // Get the type from the bid's prebid object
                    bid.ext?.prebid?.type?.name
                }

            // kvtT, score, adjustedScoreFactor, revenue and revenuePrecision keep their null
            // defaults here.
            return AdAdapterCallbackDispatcherParams(
                revenuePartner = mc4rtbPartner,
                creativeId = creativeId,
                campaignId = campaignId,
                creativeType = creativeType
            )
        }
    }
}
