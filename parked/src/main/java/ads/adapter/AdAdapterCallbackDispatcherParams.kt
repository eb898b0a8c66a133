/*
 * Bundles the tracking values taken from an AdAdapter into one value object; every field is
 * optional and defaults to null.
 */
package ads.adapter

import androidx.annotation.RestrictTo
import app.rtb.RtbBidderProvider

/**
 * Convenience class so we only extract the needed params from [AdAdapter]
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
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
    companion object {
        fun fromAdAdapter(adAdapter: AdAdapter): AdAdapterCallbackDispatcherParams {
            // Only adapters that also implement RtbBidderProvider give a tracking map; for any
            // other adapter params is null, so partner, creative and campaign stay null.
            val params = (adAdapter as? RtbBidderProvider)?.config?.toTrackingMap()
            // score, adjustedScoreFactor, revenue and revenuePrecision keep their null defaults;
            // creativeType is the prebid type name of the first bid, null if any link is missing.
            return AdAdapterCallbackDispatcherParams(
                revenuePartner = params?.get("revenuePartner"),
                kvtT = null,
                creativeId = params?.get("creativeId"),
                campaignId = params?.get("campaignId"),
                creativeType = adAdapter.requestContext?.bidResponse?.seatBid?.bid?.firstOrNull()?.ext?.prebid?.type?.name
            )
        }
    }
}
