/*
 * Loads a full-screen real-time-bidding ad for the mediation layer and reports the outcome to the
 * callback dispatcher. The request floor is captured on the caller's thread, and the blocking
 * preload runs on a background thread. The resulting bid is kept as the winning context and its
 * price as the score, and the main thread then receives the loaded or failed callback. Cleanup
 * frees the proxy and drops the renderer.
 */
package ads

import ad.adapter.CreationContext
import ads.adapter2.AdAdapter as BaseAdAdapter
import ads.errors.AdLoadErrorReason
import ads.errors.AdRequestError
import ads.events.AdEventListener
import adformat.getSiriusLogger
import ads.mediation.AdType
import android.app.Activity
import app.ads2.AppService
import app.rtb.RtbBiddingSource
import app.rtb.RtbProxy
import app.rtb.creative.RtbCreativeRenderer
import creative.CreativeUtils
import app.rtb.notification.BidData
import app.rtb.params.RtbParameterProvider
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbAdapterPayload
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbBidderPayload

// -------------------------------------------------------------------
// 전면 광고 어댑터
// -------------------------------------------------------------------
class InterstitialAdapter(
    creationContext: CreationContext,
    appServices: AppService,
    callbackDispatcher: AdEventListener,
    private var renderer: RtbCreativeRenderer?,
    private val rtbProxy: RtbProxy
) : BaseAdAdapter(creationContext, appServices, callbackDispatcher), RtbBiddingSource {

    /**
     * Taken from the creation context's RTB data when the adapter is constructed; it supplies the
     * bidders and is sent with the preload.
     */
    private val payload: RtbAdapterPayload = creationContext.rtb.adapterPayload

    /**
     * Last bid returned by preload, or null before any load has finished or after null is set
     * explicitly.
     */
    private var bidData: BidData? = null

    override fun getBidders2(): Map<String, RtbBidderPayload>? {
        return payload.bidders
    }

    /**
     * Returns the request context's block floor, or null when no request context exists.
     */
    fun getPrice(): Double? = requestContext?.blockFloorPrice

    override val winningContext: BidData? get() = bidData

    override fun onPrepareAd(activity: Activity) {
        getSiriusLogger().debug("loadAd() - Entry")
        // Captured before the thread switch so the background load does not read request state
        // later.
        val price = getPrice()
        mainThreadDispatcher.runOnBackgroundThread {
            loadAd(price, activity)
        }
        getSiriusLogger().debug("loadAd() - Exit")
    }

    private fun loadAd(
        price: Double?,
        activity: Activity,
    ) {
        val parameter = RtbParameterProvider(
            appServices = appServices,
            adNetworkName = this.partnerName,
            isIbaPlacement = this.dataCollector.common.isIba,
            rtbImpressionExtension = requestContext?.publisherData,
            bidFloor = price,
            creativeApis = requestContext?.segmentList,
        )

        // The creative size here is taken from the activity; the result, including any error, is the
        // returned bid.
        val bid = rtbProxy.preload(
            context = activity,
            adType = AdType.INTERSTITIAL,
            adNetworkName = this.partnerName,
            adapterPayload = payload,
            creativeSize = CreativeUtils.getScreenSize(activity),
            rtbAdAdapterId = this.adapterName,
            adAdapterFactoryImplementation = dataCollector.common.factoryKind,
            provider = parameter,
            requestContext = requestContext,
        )
        // Stored off the main thread before callbacks are posted, so winningContext and the score
        // are in place when listeners run.
        setLoadedAd(bid)
        setScore(bid.price)
        mainThreadDispatcher.runOnMainThread {
            if (bid.error == null) {
                getSiriusLogger().debug("Loaded ad for ${this.adapterName} and network: ${this.partnerName}")
                invokeAdLoaded()
            } else {
                getSiriusLogger().debug("Load failed for ${this.adapterName} and network: ${this.partnerName}")
                // Falls back to NO_FILL when the error has no load reason; the other error fields
                // are copied as they are, nulls included.
                invokeAdLoadFailed(
                    adRequestError = AdRequestError(
                        adAdapterLoadError = bid.error?.adAdapterLoadError
                            ?: AdLoadErrorReason.NO_FILL,
                        errorMessage = bid.error?.errorMessage,
                        errorCode = bid.error?.errorCode,
                        errorDomain = bid.error?.errorDomain,
                    )
                )
            }
        }
    }

    override fun showInActivity(activity: Activity) {
        getSiriusLogger().debug("showAd()")
    }

    fun setLoadedAd(bid: BidData?) {
        this.bidData = bid
    }

    override fun cleanupAdapter() {
        getSiriusLogger().debug("cleanupAdapter() - Entry")
        rtbProxy.cleanup()
        // Release happens at most once per renderer because the field is cleared afterwards; a
        // later call only repeats rtbProxy.cleanup.
        renderer?.release()
        renderer = null
    }
}
