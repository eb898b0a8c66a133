/*
 * Holds the real-time-bidding adapter's settings as read from JSON through a Moshi-generated
 * adapter, with each property bound to a short JSON key. toMap turns the parsed values back into a
 * map under those same keys.
 */
package com.elvelin.inventory.navidad.adapters.rtb.payloads

import androidx.annotation.Keep
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbRequestImpressionTypes
import com.elvelin.inventory.navidad.adapters.rtb.communication.dto.RtbRequest
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@Keep
@JsonClass(generateAdapter = true)
data class RtbAdapterPayload(
    @Json(name = "t") val isTestMode: Boolean? = null,
    @Json(name = "rSU") val serverUrl: String? = null,
    @Json(name = "vPs") val hbValidPeriodSeconds: Int? = null,
    @Json(name = "aRT") val adRequestTimeoutSeconds: Int? = null,
    @Json(name = "bCs") var bidders: Map<String, RtbBidderPayload>? = null,
    @Json(name = "kvtT") val priceThreshold: Double? = 0.0,
    @Json(name = "pT") var priceTarget: String? = null,
    @Json(name = "bR") val openRtbRequest: RtbRequest? = null,
    @Json(name = "omE") val isOmEnabled: Boolean? = null,
    @Json(name = "aDS") var isDataSharingAllowed: Boolean? = null,
    @Json(name = "cR") val contentRating: Map<String, List<Int>>? = null,
    @Json(name = "cRD") val contentRatingDefault: String? = null,
    @Json(name = "iTs") val requestImpressionTypes: List<RtbRequestImpressionTypes>? = null,
    @Json(name = "rV") val rendererVersion: String? = null,
    @Json(name = "dAB") val disableAdaptiveBannerAdSize: Boolean? = null,
    @Json(name = "fPDE") val firstPartyDataEnabled: Boolean? = null
) {
    companion object

    // Keys match the JSON names; entries with null values are left out.
    fun toMap(): Map<String, Any> {
        // Values go in as their Kotlin objects, so bidders and openRtbRequest stay typed instances
        // rather than nested maps, and entries keep the order listed here. A default-constructed
        // payload yields only "kvtT" to 0.0, since priceThreshold is the one non-null default.
        return mapOf(
            "vPs" to hbValidPeriodSeconds,
            "rSU" to serverUrl,
            "bCs" to bidders,
            "bR" to openRtbRequest,
            "omE" to isOmEnabled,
            "iTs" to requestImpressionTypes,
            "pT" to priceTarget,
            "kvtT" to priceThreshold,
            "aRT" to adRequestTimeoutSeconds,
            "aDS" to isDataSharingAllowed,
            "cR" to contentRating,
            "cRD" to contentRatingDefault,
            "t" to isTestMode,
            "rV" to rendererVersion,
            "dAB" to disableAdaptiveBannerAdSize,
            "fPDE" to firstPartyDataEnabled
        ).mapNotNull { (k, v) -> v?.let { k to it } }.toMap()
    }
}
