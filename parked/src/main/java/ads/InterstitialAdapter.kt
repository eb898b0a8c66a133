package ads

import ad.adapter.CreationContext
import ads.adapter.BaseAdAdapter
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
import app.rtb.creative.RtbCreativeRendererFactory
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
     * Taken from the adapter config once; its bidders map may be null.
     */
    private val payload: RtbAdapterPayload = creationContext.adapterConfig.payload

    private var bidData: BidData? = null

    override fun getBidders2(): Map<String, RtbBidderPayload>? {
        return payload.bidders
    }

    /**
     * Null if either the request context or its floor price is missing.
     */
    fun getPrice(): Double? = requestContext?.blockFloorPrice

    override fun getWinningContext(): BidData? = bidData

    override fun onPrepareAd(activity: Activity) {
        getSiriusLogger().debug("loadAd() - Entry")
        // Captured before handing off to the main-thread dispatcher, so the floor used matches
        // this call.
        val price = getPrice()
        mainThreadDispatcher.execute {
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
            partnerName = this.partnerName,
            privacyProvider = dataCollector.sdkConfig.getPrivacyProvider(),
            publisherData = requestContext?.publisherData,
            price = price,
            segmentList = requestContext?.segmentList,
        )

        // The renderer here is built from the activity; the result, including any error, is the
        // returned bid.
        val bid = rtbProxy.preload(
            activity = activity,
            bannerSize = AdType.INTERSTITIAL,
            partnerName = this.partnerName,
            payload = payload,
            renderer = RtbCreativeRendererFactory.create(activity),
            adapter = this.adapterName,
            telemetryUrl = dataCollector.sdkConfig.getTelemetry(),
            parameters = parameter,
            adRequestContext = requestContext,
        )
        // Bid and score are set before posting, so the loaded or failed callback can rely on them.
        setLoadedAd(bid)
        score = bid.price
        mainThreadDispatcher.post {
            if (bid.error == null) {
                getSiriusLogger().debug("Loaded ad for ${this.adapterName} and network: ${this.partnerName}")
                invokeAdLoaded()
            } else {
                getSiriusLogger().debug("Load failed for ${this.adapterName} and network: ${this.partnerName}")
                // NO_FILL stands in whenever the bid error gives no load-failure reason.
                invokeAdLoadFailed(
                    adRequestError = AdRequestError(
                        adLoadFailReason = bid.error?.adAdapterLoadError
                            ?: AdLoadErrorReason.NO_FILL,
                        errorMessage = bid.error?.errorMessage,
                        errorCode = bid.error?.errorCode,
                        errorDomain = bid.error?.errorDomain,
                    )
                )
            }
        }
    }

    override fun showAd3(activity: Activity) {
        getSiriusLogger().debug("showAd()")
    }

    fun setLoadedAd(bid: BidData?) {
        this.bidData = bid
    }

    /**
     * Nulling after release keeps a second cleanup from releasing the same renderer twice.
     */
    override fun cleanupAdapter2() {
        getSiriusLogger().debug("cleanupAdapter() - Entry")
        rtbProxy.cleanup()
        renderer?.release()
        renderer = null
    }
}
