/*
 * Mutable holder for one RTB bid response: callers set its public fields as the bid is read and
 * later read them back for tracking, rendering and expiry checks. The helper methods only read its
 * own fields, except addKeywords, which writes into keywords.
 */
package app.bidding.rtb

import androidx.annotation.RestrictTo

import ads.error.AdRequestError

import com.elvelin.inventory.navidad.adapters.rtb.communication.dto.RtbResponseBody
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbBidderPayload
import com.elvelin.inventory.navidad.core.common.mapOfNotNull

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class BidResponseData {
  var bidId: String? = null
  var markup: String? = null
  var bidCurrency: String? = null
  var seatId: String? = null
  var sourceUrl: String? = null
  var bidderPayload: RtbBidderPayload? = null
  var seatBid: RtbResponseBody.SeatBid? = null
  var error: AdRequestError? = null
  var auctionId: String? = null
  var price: Double = 0.0
  var cpm: Double? = null
  var contentId: String? = null
  var networkName: String? = null
  var expiryTime: Long = 0
  var keywords: MutableMap<String, List<String>> = LinkedHashMap()
  var winUrl: String? = null
  var metadata: Map<String, String> = emptyMap()

  var blockedCategories: List<String>? = null
  var blockedAdvertisers: List<String>? = null
  var campaignId: String? = null
  var creativeId: String? = null
  var revenuePartner: String? = null
  var bidAdapterName: String? = null
  var bidAccepted = false
  var rendererUrl: String? = null
  var auctionUrl: String? = null
  var loadTimeMillis: Long = 0

  val extraData: MutableMap<String, Any> = LinkedHashMap()

  fun toTrackingMap(): Map<String, String> {
    return mapOfNotNull(
      "creativeId" to creativeId, "campaignId" to campaignId, "revenuePartner" to revenuePartner
    )
  }

  fun addKeywords(extend: Map<String, Any?>?) {
    if (extend == null) return
    for ((k, v) in extend) {
      // Each value is cast to String and wrapped in a one-element list, replacing any list already
      // under that key; a null or non-String value makes the cast throw.
      keywords[k] = listOf(v as String)
    }
  }

  /**
   * An expiryTime of 0 or less means the bid never expires. Otherwise it counts as expired once
   * the epoch-millisecond clock reaches that value, so expiryTime 1000 is already expired at time
   * 1000.
   */
  fun isExpired(): Boolean = expiryTime > 0 && expiryTime <= System.currentTimeMillis()

  /**
   * Gives false when there is no payload or no renderer id list, so a missing payload reads as
   * unsupported.
   */
  fun supportsRenderer(adapterId: String): Boolean = bidderPayload?.rendererIds?.contains(adapterId) ?: false

  companion object
}
