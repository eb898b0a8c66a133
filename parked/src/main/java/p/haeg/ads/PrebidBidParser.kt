/*
 * Chooses a bid from a Prebid OpenRTB response and passes its markup to the base class parser.
 * processAdView fetches and parses the response while no bid has been applied yet, then scans each
 * seatbid's bid array in order. useBid applies the first matching bid, and validateTargeting
 * records the header bidding info that headerBiddingProperties returns.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.adformat.AdDataType
import org.json.JSONArray
import org.json.JSONObject
import java.lang.ref.WeakReference

internal abstract class PrebidBidParser(adnetworkParams: AdNetworkParams) : BidAdapterBase(adnetworkParams) {

    fun processAdView(adView: WeakReference<Any>, uuid: String) {
        if (ClassChecker.isClassPresent("org.prebid.mobile.rendering.networking.BaseNetworkTask")) {
            // The network read is skipped once both a data type and a creative id are known. A
            // malformed response string makes the JSONObject constructor throw.
            if (adDataType == AdDataType.UNKNOWN || creativeId.isBlank()) {
                fetchBidResponse(adView)?.let {
                    val jsonObject = JSONObject(it)
                    processSeatBids(jsonObject, uuid)
                }
            }
        }
    }

    private fun processSeatBids(bidResponse: JSONObject, s: String) {
        val seatBidArray = bidResponse.optJSONArray("seatbid") ?: return
        for (i in 0 until seatBidArray.length()) {
            val seatBidItem = seatBidArray.optJSONObject(i)
            val bidArray = seatBidItem.optJSONArray("bid") ?: return
            // The scan stops at the first seat that holds a matching bid, and later seats are not
            // examined.
            if (findMatchingBid(bidArray, s) != null) {
                return
            }
        }
    }

    private fun findMatchingBid(bidArray: JSONArray, uuid: String): JSONObject? {
        for (i in 0 until bidArray.length()) {
            val bidItem = bidArray.optJSONObject(i) ?: continue
            val extJsonObj = bidItem.optJSONObject("ext")
            val prebid = extJsonObj?.optJSONObject("prebid")
            val targeting = prebid?.optJSONObject("targeting")
            // With a blank uuid, the first bid whose targeting passes validation wins. With a
            // non-blank uuid, bids are matched only by cache id and validation is not run.
            if (uuid.isBlank() && validateTargeting(targeting, extJsonObj, bidItem))
                return useBid(bidItem)
            if (uuid.isBlank()) continue

            // The local cache id loses its Prebid_ prefix before comparison, so "Prebid_abc"
            // matches uuid "abc". Missing keys give empty strings, which never equal a non-blank
            // uuid.
            val cacheId = targeting?.optString("hb_cache_id_local")?.removePrefix("Prebid_")
            val cacheId2 = targeting?.optString("hb_cache_id")
            val cacheId3 = targeting?.optString("hb_uuid")

            if (uuid == cacheId
                || uuid == cacheId2
                || uuid == cacheId3
            )
                return useBid(bidItem)
        }
        return null
    }

    // Stores the bid's header bidding info and checks that price bucket, bidder and cache id are present
    private fun validateTargeting(
        targeting: JSONObject?,
        extJsonObj: JSONObject?,
        bidItem: JSONObject?
    ): Boolean {
        if (targeting == null) return false

        return try {
            val priceBucket = targeting.optString("hb_pb")
            // bidInfo is overwritten even when the check below fails, so it describes the last bid
            // inspected.
            bidInfo = HeaderBiddingProperties(
                biddingName = targeting.optString("hb_bidder"),
                biddingType = "prebid",
                cpmValue = extJsonObj?.optDouble("origbidcpm"),
                currency = extJsonObj?.optString("origbidcur"),
                creativeId = bidItem?.optString("crid")
            )

            val cacheId2 = targeting.optString("hb_cache_id")

            !(priceBucket.isNullOrBlank() || (bidInfo?.biddingName.isNullOrBlank() ||
                    cacheId2.isNullOrBlank()))

        } catch (e: Exception) {
            ErrorLogger.logError(e)
            false
        }
    }

    private fun useBid(bidItem: JSONObject): JSONObject {
        creativeId = bidItem.optString("crid")
        parseWelvaTia(bidItem.optString("adm"))
        return bidItem
    }

    override fun headerBiddingProperties(): HeaderBiddingProperties? {
        return bidInfo
    }

}
