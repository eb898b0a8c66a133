/*
 * Connects a real-time-bidding banner placement to the mediation ad lifecycle. onPrepareAd moves
 * the load onto a background thread, where RtbProxy.preload runs synchronously. The returned bid
 * is stored, its price becomes the score, and the result is reported on the main thread as loaded
 * or failed. Bidding code reads the stored bid through winningContext, and cleanupAdapter releases
 * the proxy and the renderer.
 */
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
import app.rtb.creative.RtbCreativeFactory
import app.rtb.notification.BidData
import app.rtb.params.RtbParameterProvider
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbAdapterPayload
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbBidderPayload

// -------------------------------------------------------------------
// 배너 어댑터
// -------------------------------------------------------------------
internal class BannerAdapter(
    creationContext: CreationContext.Banner,
    appServices: AppService,
    callbackDispatcher: AdEventListener,
    private var renderer: RtbCreativeRenderer?,
    private val rtbProxy: RtbProxy
) : BaseBannerAd(creationContext, appServices, callbackDispatcher), RtbBiddingSource {

    /**
     * Read once at construction from the RTB part of the creation context; both the bidder map and
     * the preload call use this same payload.
     */
    private val payload: RtbAdapterPayload = creationContext.rtb.adapterPayload

    /**
     * Stays null until a background load finishes; setLoadedAd writes it from the background
     * thread, and winningContext reads it.
     */
    private var bidData: BidData? = null

    override fun getBidders2(): Map<String, RtbBidderPayload>? {
        return payload.bidders
    }

    /**
     * Null when there is no request context, in which case no floor reaches the parameter
     * provider.
     */
    fun getPrice(): Double? = requestContext?.blockFloorPrice

    override val winningContext: BidData? get() = bidData

    /**
     * Rebuilt on every read from the current network name and ad unit id in the data collector.
     */
    override val adapterInfo: AdapterFilterContext
        get() = adapterFilterContext {
            setProviderNetwork(dataCollector.common.adNetworkName)
            setAdUnit(dataCollector.common.adUnit.unitId)
        }

    override fun onPrepareAd(activity: Activity) {
        getSiriusLogger().debug("loadAd() - Entry")
        // The floor is read on the calling thread before the hop, so the background task uses the
        // value as it was at call time.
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

        // Blocks the background thread until a bid comes back; banners use the default creative
        // size, not one derived from the screen.
        val bid = rtbProxy.preload(
            context = activity,
            adType = AdType.BANNER,
            adNetworkName = this.partnerName,
            adapterPayload = payload,
            creativeSize = RtbCreativeFactory.createDefault(),
            rtbAdAdapterId = this.adapterName,
            adAdapterFactoryImplementation = this.dataCollector.common.factoryKind,
            provider = parameter,
            requestContext = requestContext,
        )
        // Bid and score are set before the main-thread post, so any listener that reacts to the
        // loaded or failed callback already sees them.
        setLoadedAd(bid)
        setScore(bid.price)
        mainThreadDispatcher.runOnMainThread {
            if (bid.error == null) {
                getSiriusLogger().debug("Loaded ad for ${this.adapterName} and network: ${this.partnerName}")
                invokeAdLoaded()
            } else {
                getSiriusLogger().debug("Load failed for ${this.adapterName} and network: ${this.partnerName}")
                // A bid error that carries no load reason is reported as NO_FILL; message, code
                // and domain are passed through even when null.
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

    fun setLoadedAd(bid: BidData?) {
        this.bidData = bid
    }

    override fun createAdView(): View? {
        getSiriusLogger().debug("getAdView()")
        return null
    }

    override fun cleanupAdapter() {
        getSiriusLogger().debug("cleanupAdapter() - Entry")
        // The renderer is nulled after release, so a second cleanup skips the release, while the
        // proxy cleanup still runs each time.
        rtbProxy.cleanup()
        renderer?.release()
        renderer = null
    }
}
