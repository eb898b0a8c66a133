/*
 * Turns an RTB bidder and its adapter payload into a serialized bid request and hands it to an
 * RtbFetcher. fetchBid calls buildRequestBody, which starts from the payload's OpenRTB request and
 * adds the bidder's custom params and the cached bid config. When the privacy service reports a
 * child-directed user, it also strips listed bidders from the request. A build IOException or a
 * missing body becomes a BidResult carrying an SDK internal error instead of a fetch.
 */
package app.bidding.rtb

import androidx.annotation.RestrictTo

import app.bidders.ChildDirectedFilter
import app.rtb2.RtbBidder
import app.service2.AppService

import ads.error.AdAdapterLoadError
import ads.error.AdRequestError
import ads.format.SiriusLogs

import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbAdapterPayload
import com.elvelin.inventory.navidad.core.common.GoogleBiddingCache

import java.io.IOException

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class DefaultRtbBidProvider(private val appServices: AppService) : RtbBidProvider {

  /**
   * Returns null when the payload has no OpenRTB request, and fetchBid reports that as a null
   * body.
   */
  private fun buildRequestBody(
    rtbBidder: RtbBidder, rtbAdapterPayload: RtbAdapterPayload, selectionId: Long?
  ): String? = rtbAdapterPayload.openRtbRequest?.let { rtbRequest ->
    val holder = CustomParamsHolder().also {
      it.addFlag(GoogleBiddingCache.isEnabled())
    }
    // The holder is filled before build() is called, so both the flag and the bidder's params are
    // in the built params.
    rtbBidder.populate(holder, selectionId)
    val bidConfig = GoogleBiddingCache.getBidConfig()
    val request = bidConfig.buildRequest(holder.build(), rtbRequest)

    // Comparing to true treats a null answer as not child-directed, so filtering runs only on an
    // explicit true.
    if (appServices.privacyService.isChildDirected() == true) {
      val directedNonChildBidders = ChildDirectedFilter.childDirectedNetworkIds(rtbAdapterPayload.bidders.orEmpty())
      if (directedNonChildBidders.isNotEmpty()) {
        SiriusLogs.getLogger().debug("Excluding non-child-safe bidders from RTB request: $directedNonChildBidders")
        // Each listed id is removed from every impression's extension map, which drops that bidder
        // from all impressions; impressions without a map are skipped.
        request.impressions?.forEach { impression ->
          directedNonChildBidders.forEach { id -> impression.extensionMap?.remove(id) }
        }
      }
    }
    AbstractMediationSelector.serialize(request)
  }

  override fun fetchBid(
    rtbFetcher: RtbFetcher, rtbBidder: RtbBidder, rtbAdapterPayload: RtbAdapterPayload, selectionId: Long?
  ): BidResult {
    // Only IOException is caught here and turned into an error result; other exceptions propagate
    // to the caller.
    val body = try {
      buildRequestBody(rtbBidder, rtbAdapterPayload, selectionId)
    } catch (e: IOException) {
      SiriusLogs.getLogger().error("HB call failed.", e)
      return BidResult(
        error = AdRequestError(
          AdAdapterLoadError.SDK_INTERNAL_ERROR, e.message
        )
      )
    }
    if (body == null) {
      SiriusLogs.getLogger().error("HB call failed, body for request is null.")
      return BidResult(
        null, AdRequestError(
          AdAdapterLoadError.SDK_INTERNAL_ERROR, "Body for request is null."
        )
      )
    }
    return rtbFetcher.fetch(body)
  }
}
