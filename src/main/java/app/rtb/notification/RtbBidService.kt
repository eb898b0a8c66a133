/*
 * Turns a bidder plus an adapter payload into a JSON bid request and posts it through RtbFetcher.
 * The bidder's fields and the test-mode flag are merged with the payload's OpenRTB request via a
 * shared cache. Bidders that are not safe for child-directed traffic are then removed when the
 * consent state requires it. Build problems come back as RtbResponse errors rather than
 * exceptions, except for non-IO exceptions.
 */
package app.rtb.notification

import adformat.siriusLogger
import ads.errors.AdLoadErrorReason
import ads.errors.AdRequestError
import app.ads2.AppService
import app.rtb.params.RtbBidder
import app.bidders.childDirectedNetworkIds
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbAdapterPayload
import com.elvelin.inventory.navidad.core.common.GoogleBiddingRequestCache
import java.io.IOException

/**
 * Internal service that builds an RTB bid request from a [RtbBidder] and a payload, then fires it
 * via [RtbFetcher].
 */
internal class RtbBidService(
    private val appServices: AppService,
) : RtbBidHandler {
    private fun buildRequestBody(
        rtbBidder: RtbBidder,
        rtbAdapterPayload: RtbAdapterPayload,
        selectionId: Long?,
    ): String? {
        // A payload with no OpenRTB request yields null, which fetchBid reports as an internal
        // error without sending anything.
        val biddingInput = rtbAdapterPayload.openRtbRequest ?: return null
        val requestBuilder = RtbRequestBuilder()
        // The test-mode flag follows the host's test-ads setting.
        requestBuilder.withTestMode(GoogleBiddingRequestCache.isTestAds)
        // The bidder writes into the builder before the merge, so its fields and the test flag are
        // combined with biddingInput.
        rtbBidder.fillRequest(requestBuilder, selectionId)
        val mergedRequest = GoogleBiddingRequestCache.cache.merge(requestBuilder.getRequest(), biddingInput)

        // Child-directed: strip non-child-safe bidders from every impression
        if (appServices.privacyService.childDirected == true) {
            val excludedKeys = (rtbAdapterPayload.bidders ?: emptyMap()).childDirectedNetworkIds()
            if (excludedKeys.isNotEmpty()) {
                siriusLogger.debug("Excluding non-child-safe bidders from RTB request: $excludedKeys")
                // Each excluded key is removed from every impression's extension map; null
                // impression lists or maps are skipped.
                mergedRequest.impressions?.forEach { item ->
                    excludedKeys.forEach { key -> item.extensionMap?.remove(key) }
                }
            }
        }

        return mergedRequest.toJson()
    }

    override fun fetchBid(
        rtbFetcher: RtbFetcher,
        rtbBidder: RtbBidder,
        rtbAdapterPayload: RtbAdapterPayload,
        selectionId: Long?,
    ): RtbResponse {
        // Only IOException is turned into an error response here; other exceptions from building
        // the body propagate to the caller.
        val requestBody =
            try {
                buildRequestBody(rtbBidder, rtbAdapterPayload, selectionId)
            } catch (e: IOException) {
                siriusLogger.error("HB call failed.", e)
                return RtbResponse(
                    error =
                        AdRequestError(
                            adAdapterLoadError = AdLoadErrorReason.SDK_INTERNAL_ERROR,
                            errorMessage = e.message,
                        ),
                )
            }
        if (requestBody == null) {
            siriusLogger.warn("HB call failed, body for request is null.")
            return RtbResponse(
                null,
                AdRequestError(
                    adAdapterLoadError = AdLoadErrorReason.SDK_INTERNAL_ERROR,
                    errorMessage = "Body for request is null.",
                ),
            )
        }
        // postBidRequest performs the HTTP call synchronously, so this blocks the calling thread
        // until the response or a failure.
        return rtbFetcher.postBidRequest(requestBody)
    }
}
