/*
 * Runs a rewarded real-time-bidding load for the mediation layer through RtbProxy. onPrepareAd
 * hands the floor price to a background task, which builds the bid parameters, preloads with the
 * screen size as the creative size, and keeps the returned bid and its price. Success or failure
 * is then dispatched on the main thread, and cleanupAdapter tears down the proxy and the renderer.
 */
package ads

import ad.adapter.CreationContext
import ads.adapter2.AdAdapter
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
// 리워드 어댑터
// -------------------------------------------------------------------
class RewardedAdapter(
    creationContext: CreationContext,
    appServices: AppService,
    callbackDispatcher: AdEventListener,
    private var renderer: RtbCreativeRenderer?,
    private val rtbProxy: RtbProxy,
) : AdAdapter(creationContext, appServices, callbackDispatcher), RtbBiddingSource {

    /**
     * Fixed for the adapter's lifetime; it is the source of getBidders2 and the adapterPayload
     * sent to preload.
     */
    private val payload: RtbAdapterPayload = creationContext.rtb.adapterPayload

    /**
     * Holds the most recent bid; winningContext returns it, and it remains null until loadAd or
     * setLoadedAd assigns one.
     */
    private var bidData: BidData? = null

    override fun getBidders2(): Map<String, RtbBidderPayload>? {
        return payload.bidders
    }

    /**
     * Null whenever requestContext is null, which leaves the bid floor unset.
     */
    fun getPrice(): Double? = requestContext?.blockFloorPrice

    override val winningContext: BidData? get() = bidData

    override fun onPrepareAd(activity: Activity) {
        getSiriusLogger().debug("loadAd() - Entry")
        // Read before the background hop, so the load uses the floor as it stood at call time.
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

        // The call blocks until the bid arrives; any load error comes back inside the bid rather
        // than as a thrown exception.
        val bid = rtbProxy.preload(
            context = activity,
            adType = AdType.REWARDED,
            adNetworkName = this.partnerName,
            adapterPayload = payload,
            creativeSize = CreativeUtils.getScreenSize(activity),
            rtbAdAdapterId = this.adapterName,
            adAdapterFactoryImplementation = dataCollector.common.factoryKind,
            provider = parameter,
            requestContext = requestContext,
        )
        // Assigned before posting to the main thread, so callback handlers already see the bid and
        // score.
        setLoadedAd(bid)
        setScore(bid.price)
        mainThreadDispatcher.runOnMainThread {
            if (bid.error == null) {
                getSiriusLogger().debug("Loaded ad for $adapterName and network: $partnerName")
                invokeAdLoaded()
            } else {
                getSiriusLogger().debug("Load failed for $adapterName and network: $partnerName")
                // An error without a load reason becomes NO_FILL; the message, code and domain
                // fields pass through even when null.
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
        // Clearing the field after release means a second cleanup will not release the renderer
        // again.
        renderer?.release()
        renderer = null
    }

}
