/*
 * Holds the fields of one bid as a mutable record that callers fill in one property at a time.
 * Nothing is required, so most fields stay null, or 0 and false, until set. A few members derive
 * values from it: pixelParams, the expiry check and the renderer check. addTrackingParams merges
 * an untyped map into trackingParams.
 */
package app.rtb.notification

import ads.errors.AdRequestError
import com.elvelin.inventory.navidad.adapters.rtb.communication.dto.RtbResponseBody
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbBidderPayload
import com.elvelin.inventory.navidad.core.common.mapOfNonNull

/**
 * Internal representation of a single RTB bid response.
 */
class BidData {
    var bidId: String? = null
    var placementId: String? = null
    var impressionId: String? = null
    var bidderName: String? = null
    var rtbRequestId: String? = null
    var bidderPayload: RtbBidderPayload? = null
    var seatBid: RtbResponseBody.SeatBid? = null
    var error: AdRequestError? = null
    var adMarkup: String? = null
    /**
     * Defaults to 0.0 when no price is set, whereas priceValue stays null.
     */
    var price: Double = 0.0
    var priceValue: Double? = null
    var creativeType: String? = null
    var bidCurrency: String? = null
    /**
     * Epoch milliseconds, compared with System.currentTimeMillis. 0 or a negative value means
     * there is no expiry, so isExpired returns false.
     */
    var expiresAt: Long = 0
    var lineItemId: String? = null
    var clickLinks: List<String>? = null
    var impressionLinks: List<String>? = null
    var campaignId: String? = null
    var creativeId: String? = null
    var revenuePartner: String? = null
    var adDomain: String? = null
    var passedFilter: Boolean = false
    var lossReason: String? = null
    var mediaType: String? = null
    var requestTimeMillis: Long = 0
    /**
     * Maps each tracking key to a list of values. addTrackingParams only ever stores one-element
     * lists.
     */
    var trackingParams: MutableMap<String, List<String>> = mutableMapOf()
    var reportingKeys: Map<String, String?> = emptyMap()

    val extras: MutableMap<String, Any?> = mutableMapOf()

    /**
     * Built fresh on every read from the current creativeId, campaignId and revenuePartner.
     */
    val pixelParams: Map<String, String>
        get() =
            mapOfNonNull(
                "creativeId" to creativeId,
                "campaignId" to campaignId,
                "revenuePartner" to revenuePartner,
            )

    /**
     * A null map does nothing. Each value is cast to String and replaces any existing entry under
     * its key, so a null or non-String value makes the cast throw partway through the loop.
     */
    fun addTrackingParams(trackingParams: Map<String, Any?>?) {
        if (trackingParams == null) return
        trackingParams.forEach { (key, value) ->
            this.trackingParams[key] = listOf(value as String)
        }
    }

    /** Whether [expiresAt] is set and has already passed. */
    fun isExpired(): Boolean = expiresAt > 0 && expiresAt <= System.currentTimeMillis()

    /** Whether this bid declares [adapterId] as one of its supported renderer IDs. */
    fun supportsRenderer(adapterId: String): Boolean = bidderPayload?.rendererIds?.contains(adapterId) == true

    companion object {
    }
}
