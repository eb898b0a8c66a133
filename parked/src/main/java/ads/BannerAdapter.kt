package ads

import ad.adapter.CreationContext
import adapter.filter.AdapterFilterContext
import adapter.filter.adapterFilterContext
import ads.banner.BaseBannerAd
import ads.errors.AdLoadErrorReason
import ads.errors.AdRequestError
import ads.events.AdEventListener
import adformat.getSiriusLogger
import ads.mediation.AdType
import android.app.Activity
import android.view.View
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
// 배너 어댑터
// -------------------------------------------------------------------
class BannerAdapter(
    creationContext: CreationContext.BannerContext,
    appServices: AppService,
    callbackDispatcher: AdEventListener,
    private var renderer: RtbCreativeRenderer?,
    private val rtbProxy: RtbProxy
) : BaseBannerAd(creationContext, appServices, callbackDispatcher), RtbBiddingSource {

    /**
     * Read once at construction; getBidders2 hands out its bidders, which may be null.
     */
    private val payload: RtbAdapterPayload = creationContext.adapterConfig.payload

    private var bidData: BidData? = null

    override fun getBidders2(): Map<String, RtbBidderPayload>? {
        return payload.bidders
    }

    /**
     * Null when there is no request context or the context carries no floor.
     */
    fun getPrice(): Double? = requestContext?.blockFloorPrice

    override fun getWinningContext(): BidData? = bidData

    override fun getAdapterInfo(): AdapterFilterContext {
        return adapterFilterContext {
            providerNetwork = dataCollector.sdkConfig.getProviderNetwork()
            adUnit = dataCollector.sdkConfig.getAdUnitConfig().getAdUnitId()
        }
    }

    override fun onPrepareAd(activity: Activity) {
        getSiriusLogger().debug("loadAd() - Entry")
        // Read on the calling thread before dispatch, so loadAd works with the floor as it was at
        // call time.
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
            privacyProvider = this.dataCollector.sdkConfig.getPrivacyProvider(),
            publisherData = requestContext?.publisherData,
            price = price,
            segmentList = requestContext?.segmentList,
        )

        // The outcome comes back in the returned bid; success or failure is decided from bid.error
        // below.
        val bid = rtbProxy.preload(
            activity = activity,
            bannerSize = AdType.BANNER,
            partnerName = this.partnerName,
            payload = payload,
            renderer = RtbCreativeRendererFactory.create(),
            adapter = this.adapterName,
            telemetryUrl = this.dataCollector.sdkConfig.getTelemetry(),
            parameters = parameter,
            adRequestContext = requestContext,
        )
        // Stored and scored before the callbacks are posted, so listeners already see the bid and
        // its price.
        setLoadedAd(bid)
        score = bid.price
        mainThreadDispatcher.post {
            if (bid.error == null) {
                getSiriusLogger().debug("Loaded ad for ${this.adapterName} and network: ${this.partnerName}")
                invokeAdLoaded()
            } else {
                getSiriusLogger().debug("Load failed for ${this.adapterName} and network: ${this.partnerName}")
                // An error without an adapter-specific reason is reported as NO_FILL.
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

    fun setLoadedAd(bid: BidData?) {
        this.bidData = bid
    }

    override fun createAdView(): View? {
        getSiriusLogger().debug("getAdView()")
        return null
    }

    /**
     * The renderer is nulled after release so a repeated cleanup skips releasing it again.
     */
    override fun cleanupAdapter2() {
        getSiriusLogger().debug("cleanupAdapter() - Entry")
        rtbProxy.cleanup()
        renderer?.release()
        renderer = null
    }
}
