/*
 * Builds the RTB bidder for one request, fetches a bid through the bid handler, and passes
 * rendering calls on to a creative renderer. preload creates an RtbBidderAdapter, which gets a
 * request decorator only for S2S. It hands that bidder and a new RtbFetcher for serverUrl to
 * fetchBid, then lets the bidder turn the response into BidData and logs the outcome.
 * renderCreative loads a creative and registerCreativeCallback starts interstitial display; both
 * pass straight through to the renderer. The class is open, and preload and renderCreative can be
 * overridden.
 */
package app.rtb

import android.app.Activity
import android.content.Context
import ads.mediation.AdType
import ad.kind.AdService
import ad.selection.AdRequestContext
import adformat.siriusLogger
import adformat.toLogMarker
import app.rtb.creative.CreativeLoadCallback
import app.rtb.creative.CreativeSize
import app.rtb.creative.RtbCreativeRenderCallback
import app.rtb.creative.RtbCreativeRenderer
import app.rtb.notification.BidData
import app.rtb.notification.RtbBidHandler
import app.rtb.notification.RtbFetcher
import app.rtb.params.RtbBidder
import app.rtb.params.RtbBidderAdapter
import app.rtb.params.RtbParameterProvider
import app.rtb.params.RtbRequestDecorator
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbAdapterPayload
import org.json.JSONObject

/**
 * The RtbProxy is the piece of code responsible for creating the necessary RTB collaborators to prepare and render a creative.
 */
open class RtbProxy(
    private val rtbClient: RtbBidHandler,
    private val serverUrl: String?,
) {
    /**
     * Builds a new bidder for each preload. When the factory is S2S it gets one
     * RtbRequestDecorator over the payload's bidders, or over an empty map if there are none. For
     * every other factory, including null, the decorator list stays empty. A null test-mode flag
     * counts as false.
     */
    private fun createAdAdapter(
        context: Context,
        adType: AdType,
        adapterPayload: RtbAdapterPayload,
        creativeSize: CreativeSize,
        rtbAdAdapterId: String,
        adAdapterFactoryImplementation: AdService?,
        parameterProvider: RtbParameterProvider
    ): RtbBidder {
        val requestDecorators = mutableListOf<RtbBidder>()

        if (adAdapterFactoryImplementation == AdService.S2S) {
            requestDecorators.add(
                RtbRequestDecorator(
                    parameterProvider,
                    context,
                    adapterPayload.bidders ?: emptyMap()
                )
            )
        }

        return RtbBidderAdapter(
            adapterPayload.isTestMode ?: false,
            parameterProvider,
            context,
            adapterPayload,
            creativeSize,
            adType,
            requestDecorators,
            rtbAdAdapterId,
            adAdapterFactoryImplementation
        )
    }

    open fun preload(
        context: Context,
        adType: AdType,
        adNetworkName: String,
        adapterPayload: RtbAdapterPayload,
        creativeSize: CreativeSize,
        rtbAdAdapterId: String,
        adAdapterFactoryImplementation: AdService?,
        provider: RtbParameterProvider,
        requestContext: AdRequestContext?
    ): BidData {
        // The same bidder both shapes the request sent by fetchBid and turns the fetched response
        // into BidData through getWinningContext.
        val rtbAdapter =
            createAdAdapter(
                context, adType, adapterPayload, creativeSize, rtbAdAdapterId, adAdapterFactoryImplementation,
                provider
            )
        siriusLogger.infoWithMarker(
            adType.toLogMarker(),
            "Preload started for $adNetworkName - $rtbAdAdapterId - ${adType.typeName}"
        )
        // A new RtbFetcher is built on every call from serverUrl, which may be null. A null
        // request context passes a null selection timeout.
        val responseBidData = rtbAdapter.getWinningContext(
            rtbClient.fetchBid(
                RtbFetcher(serverUrl),
                rtbAdapter,
                adapterPayload,
                requestContext?.selectionTimeout
            )
        )

        // Only the logging depends on the error; the BidData is returned unchanged on both paths.
        if (responseBidData.error == null) {
            siriusLogger.infoWithMarker(
                adType.toLogMarker(),
                "Preload completed successfully for $adNetworkName - $rtbAdAdapterId - ${adType.typeName}"
            )
            siriusLogger.infoWithMarker(adType.toLogMarker(), " - winner: ${responseBidData.bidderPayload?.networkId}")
            // Tracking params are printed as JSON only when there are some. A NullPointerException
            // during the conversion is logged and not rethrown, so preload still returns the bid.
            if (responseBidData.trackingParams.isNotEmpty()) {
                // JSONObject throws NullPointerException for null keys
                try {
                    siriusLogger.debug("Targeting params got: ${JSONObject(responseBidData.trackingParams)}")
                } catch (e: NullPointerException) {
                    siriusLogger.error(e.message ?: "Parsing error NPE", e)
                }
            }
        } else {
            siriusLogger.infoWithMarker(
                adType.toLogMarker(),
                "Preload failed for $adNetworkName - $rtbAdAdapterId - ${adType.typeName} - error: ${responseBidData.error?.adAdapterLoadError?.reason} - ${responseBidData.error?.errorMessage}"
            )
        }

        return responseBidData
    }

    /**
     * Open so that the load step can be replaced; by default it hands the bid, activity and
     * callback straight to loadCreative2.
     */
    open fun renderCreative(
        rendererAdapter: RtbCreativeRenderer,
        rtbContext: BidData,
        activity: Activity,
        callback: CreativeLoadCallback
    ) {
        rendererAdapter.loadCreative2(rtbContext, activity, callback)
    }

    /**
     * Method to register a listener. After registration, it'll be notified about the incoming events.
     * @param rtbCreativeRenderCallback Listener to be notified. To get more detail about the events, please check RtbCreativeRenderCallback documentation.
     */
    fun registerCreativeCallback(
        rendererAdapter: RtbCreativeRenderer,
        rtbCreativeRenderCallback: RtbCreativeRenderCallback
    ) {
        rendererAdapter.renderInterstitial(rtbCreativeRenderCallback)
    }

    /**
     * Holds nothing to release. RtbInterstitialAdapter.cleanupAdapter still calls it before
     * releasing its renderer.
     */
    fun cleanup() {
    }
}
