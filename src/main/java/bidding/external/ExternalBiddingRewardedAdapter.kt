/*
 * A rewarded adapter that serves a winning RTB bid through an external bidder proxy. The bid is
 * looked up once, lazily, from the request context. That bid then drives the extras, the markup
 * handed to the proxy before preparing, and the checks made before showing. getRtbInfo supplies
 * the bidder config used for bidding. When the proxy reports itself enabled, the SDK is
 * initialized first.
 */
package bidding.external

import android.app.Activity
import ad.adapter.CreationContext
import ad.external.ExternalAdapterCommons
import ad.external.ExternalRewardedAdapter
import ad.external.IbaConsentManager
import ads.errors.AdLoadErrorReason
import ads.errors.AdRequestError
import ads.errors.AdShowError
import ads.errors.AdShowErrorReason
import ads.events.AdEventListener
import ads.mediation.CreativeApi
import ad.selection.findWinningRtbBid
import app.ads2.AppService
import app.rtb.RtbBiddingSource
import app.rtb.RtbInfoProvider
import app.rtb.creative.ImpressionTracking
import app.rtb.notification.BidData
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbAdapterPayload
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbBidderPayload
import adapters.ConfigProvider
import adapters.InterstitialAdapter

@Suppress("PropertyName", "FunctionName")
internal class ExternalBiddingRewardedAdapter(creationContext: CreationContext,
                                              appServices: AppService,
                                              adAdapterCallbackDispatcher: AdEventListener,
                                              staticIntegration: Boolean,
                                              proxy: InterstitialAdapter,
                                              private val bidderProxy: ConfigProvider,
                                              private val tracker: ImpressionTracking) :
    ExternalRewardedAdapter(
        creationContext,
        appServices,
        adAdapterCallbackDispatcher,
        staticIntegration,
        proxy), RtbBiddingSource, RtbInfoProvider {

    private val rtbAdapterPayload: RtbAdapterPayload = creationContext.rtb.adapterPayload

    /**
     * Only the payload's price threshold becomes a local extra, stored as a Double under kvtT.
     * Without a threshold, the map is empty.
     */
    override val localExtras: Map<String, Any>
        get() {
            val result = hashMapOf<String, Any>()
            rtbAdapterPayload.priceThreshold?.let {
                result["kvtT"] = it.toDouble()
            }
            return result
        }

    /**
     * Uses the winning bid's pixel parameters when both the bid and those parameters exist, and
     * falls back to the base class extras otherwise.
     */
    override val extras: Map<String, String>
        get() = winningContext?.pixelParams ?: super.extras

    override fun getBidders2(): Map<String, RtbBidderPayload>? = rtbAdapterPayload.bidders


    override fun getRtbConfig(): CreativeApi? = bidderProxy.getPrivacyState()

    /**
     * The value is resolved once through lazyBid, and a null result is cached too, so later reads
     * never search the request context again.
     */
    override val winningContext: BidData?
        get() = lazyBid.value

    override fun showInActivity(activity: Activity) {
        // The checks run in order: no bid, then no markup, then expiry. The first two report
        // through callback.onAdFailed, while expiry goes through invokeAdShowFailed.
        if (winningContext == null) {
            callback.onAdFailed(AdShowError(AdShowErrorReason.AD_NOT_READY, "HB rewarded bid is not valid."))
            return
        }
        if (winningContext?.adMarkup == null) {
            callback.onAdFailed(AdShowError(AdShowErrorReason.OTHER, "HB rewarded missing creative."))
            return
        }
        if (winningContext?.isExpired() == true) {
            invokeAdShowFailed(AdShowError(AdShowErrorReason.AD_EXPIRED, "HB rewarded ad bid expiration reached."))
            return
        }
        super.showInActivity(activity)
    }

    protected override fun onPrepareAd(activity: Activity) {
        // Without markup, loading ends with a NO_FILL error passed to onAdLoaded, and the base
        // prepare step is skipped.
        if (winningContext?.adMarkup == null) {
            callback.onAdLoaded(AdRequestError(AdLoadErrorReason.NO_FILL, "HB rewarded missing load data"))
            return
        }
        // The markup is handed to the proxy before the base prepare step runs.
        bidderProxy.setIdentifier(winningContext?.adMarkup)
        super.onPrepareAd(activity)
    }

    override suspend fun getRtbInfo(activity: Activity): Map<String, Any>? {
        // The config stays an empty map, not null, unless a loadConfig call assigns it.
        var config: Map<String, Any>? = emptyMap()
        if (bidderProxy.isEnabled) {
            // The bidder SDK has to be initialized before its config can be loaded
            var initConfig = IbaConsentManager.buildConfig(partnerName, ibaPlacement, appServices.legislationService)
            ExternalAdapterCommons.initializeAndExecute(
                    activity.applicationContext, proxy, partnerName, initConfig, appServices.legislationService, callback,
                ){
                config = bidderProxy.loadConfig(activity) as Map<String, Any>
            }
        } else {
            config = bidderProxy.loadConfig(activity) as Map<String, Any>
        }
        return config
    }

    /**
     * Returns null when there is no request context; otherwise findWinningRtbBid looks up the bid
     * for the given adapter.
     */
    private fun createBidData(adapter: ExternalBiddingRewardedAdapter): BidData? {
        val context = requestContext
        return if (context != null) context.findWinningRtbBid(adapter) else null
    }

    private val lazyBid = lazy {
        createBidData(this)
    }
}
