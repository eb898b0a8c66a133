/*
 * Models a bid response for Moshi as nested types: the body holds seat bids, each seat holds bids,
 * and each bid's ext carries prebid data (cache location, impression and load-tracker URLs, render
 * type, video settings, adapter code). Nearly every field is nullable or has a default, so sparse
 * JSON still reads. Absent numbers become 0 and absent strings become empty. The nested Ext type
 * describes response-level debug data, errors and timings.
 */
package com.elvelin.inventory.navidad.adapters.rtb.communication.dto

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The bid response. An empty seatbid list, or a seat with no bid, carries no bid.
 */
@JsonClass(generateAdapter = true)
@Keep
data class RtbResponseBody(
    val cur: String = "",
    val ext: Map<String, Any>? = null,
    val id: String = "",
    @Json(name = "bidid") val bidId: String? = null,
    @Json(name = "seatbid") val seatBid: List<SeatBid> = emptyList(),
) {
    /**
     * A seat with no bid key reads as an empty list and an unnamed seat as an empty string.
     */
    @JsonClass(generateAdapter = true)
    @Keep
    data class SeatBid(
        val bid: List<Bid> = emptyList(),
        val seat: String = "",
    ) {
        /**
         * Short JSON keys map to longer names: w and h become width and height, nurl becomes nUrl,
         * crid becomes crId, and exp becomes expDuration. A bid missing size or price reads as 0
         * width, 0 height and a 0.0 price, and one missing id or impid reads them as empty
         * strings.
         */
        @JsonClass(generateAdapter = true)
        @Keep
        data class Bid(
            val adm: String? = null,
            @Json(name = "adomain") val aDomain: List<String> = emptyList(),
            @Json(name = "crid") val crId: String? = null,
            @Json(name = "cid") val cId: String? = null,
            @Json(name = "exp") val expDuration: Int? = null,
            val ext: Ext? = null,
            @Json(name = "h") val height: Int = 0,
            val id: String = "",
            @Json(name = "impid") val impId: String = "",
            @Json(name = "iurl") val iUrl: String? = null,
            @Json(name = "nurl") val nUrl: String? = null,
            val price: Double = 0.0,
            val priceSlot: String? = null,
            @Json(name = "w") val width: Int = 0,
            val api: Int = 0,
        ) {
            /**
             * When absent, bidtype and dspid read as 0 and origbidcur reads as an empty string,
             * while origbidcpm stays null. Code reading the bid type can therefore get 0 as well
             * as real values.
             */
            @JsonClass(generateAdapter = true)
            @Keep
            data class Ext(
                @Json(name = "bidid") val bidId: String? = null,
                @Json(name = "bidtype") val bidType: Int = 0,
                @Json(name = "dspid") val dspId: Int = 0,
                @Json(name = "origbidcpm") val origBidCPM: Double? = null,
                @Json(name = "origbidcur") val origBidCur: String = "",
                val prebid: Prebid? = null,
            ) {
                /**
                 * The JSON type string reads as a BidType, and an absent type gives MRAID. cache,
                 * meta and video are non-null and default to empty objects, so callers need no
                 * null check on them. client_load_trackers fills notificationUrls, and aD fills
                 * auctionData.
                 */
                @JsonClass(generateAdapter = true)
                @Keep
                data class Prebid(
                    val cache: Cache = Cache(),
                    val impressions: List<String>? = null,
                    val meta: Meta = Meta(),
                    val targeting: Map<String, Any>? = null,
                    val type: BidType = BidType.MRAID,
                    val video: Video = Video(),
                    @Json(name = "client_load_trackers") val notificationUrls: List<String>? = null,
                    @Json(name = "aD") val auctionData: String? = null,
                ) {
                    /**
                     * All cache fields are optional; bids nests a second cache id and URL beside
                     * the top-level key and url.
                     */
                    @JsonClass(generateAdapter = true)
                    @Keep
                    data class Cache(
                        val bids: Bids? = null,
                        val key: String? = null,
                        val url: String? = null,
                    ) {
                        @JsonClass(generateAdapter = true)
                        @Keep
                        data class Bids(
                            val cacheId: String? = null,
                            val url: String? = null,
                        )
                    }

                    /**
                     * An absent adaptercode reads as an empty string.
                     */
                    @JsonClass(generateAdapter = true)
                    @Keep
                    data class Meta(
                        @Json(name = "adaptercode") val adapterCode: String = "",
                    )
                }
            }
        }
    }

    /**
     * Response-level extension. responsetimemillis maps each key to a time in milliseconds, and
     * tmaxrequest defaults to 0. prebid reuses the bid-level Prebid type, so its defaults apply
     * here too.
     */
    @JsonClass(generateAdapter = true)
    @Keep
    data class Ext(
        val debug: Debug? = null,
        val errors: Map<String, Any>? = null,
        val prebid: SeatBid.Bid.Ext.Prebid? = null,
        @Json(name = "responsetimemillis") val responseTimeMillis: Map<String, Int>? = null,
        @Json(name = "tmaxrequest") val tMaxRequest: Int = 0,
    ) {
        /**
         * httpcalls stays an untyped map. resolvedrequest holds the request as echoed back, with
         * tmax read into tMax and its impressions defaulting to an empty list.
         */
        @JsonClass(generateAdapter = true)
        @Keep
        data class Debug(
            @Json(name = "httpcalls") val httpCalls: Map<String, Any>? = null,
            @Json(name = "resolvedrequest") val resolvedRequest: ResolvedRequest? = null,
        ) {
            /**
             * The request as the exchange resolved it.
             */
            @JsonClass(generateAdapter = true)
            @Keep
            data class ResolvedRequest(
                val app: Map<String, Any>? = null,
                val at: Int = 0,
                val device: Map<String, Any>? = null,
                val id: String = "",
                val imp: List<Impression> = emptyList(),
                val regs: Map<String, Any>? = null,
                val source: Map<String, Any>? = null,
                val test: Int = 0,
                @Json(name = "tmax") val tMax: Int = 0,
                val user: Map<String, Any>? = null,
            )
        }
    }
}
