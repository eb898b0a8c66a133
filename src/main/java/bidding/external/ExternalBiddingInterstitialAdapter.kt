/*
 * Wraps an interstitial adapter so that it shows a header-bidding win. The winning RTB bid is
 * resolved lazily from the request context, and its markup is pushed into the bidder config
 * provider before loading. Showing is refused unless the bid exists, carries markup and has not
 * expired. The RTB payload is taken from the creation context and feeds the price-threshold extra
 * and the bidder map.
 */
package bidding.external

import ad.adapter.CreationContext
import ad.external.ExternalAdapterCommons
import ad.external.IbaConsentManager
import ad.external.ExternalInterstitialAdapter
import ad.selection.findWinningRtbBid
import adapters.ConfigProvider
import adapters.InterstitialAdapter
import ads.errors.AdLoadErrorReason
import ads.errors.AdRequestError
import ads.errors.AdShowError
import ads.errors.AdShowErrorReason
import ads.events.AdEventListener
import ads.mediation.CreativeApi
import app.ads2.AppService
import app.rtb.RtbBiddingSource
import app.rtb.RtbInfoProvider
import app.rtb.creative.ImpressionTracking
import app.rtb.notification.BidData
import android.app.Activity
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbAdapterPayload
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbBidderPayload

class ExternalBiddingInterstitialAdapter(
    creationContext: CreationContext,
    appServices: AppService,
    adAdapterCallbackDispatcher: AdEventListener,
    staticIntegration: Boolean,
    proxy: InterstitialAdapter,
    private val bidderProxy: ConfigProvider,
    private val tracker: ImpressionTracking
) :
    ExternalInterstitialAdapter(
        creationContext,
        appServices,
        adAdapterCallbackDispatcher,
        staticIntegration,
        proxy,
    ),
    RtbBiddingSource, RtbInfoProvider {

    /**
     * Read once at construction, so the creation context must already carry its rtb adapter
     * payload when the adapter is built.
     */
    private val payload: RtbAdapterPayload = creationContext.rtb.adapterPayload

    /**
     * Lazy, so the first result, null included, sticks for the adapter's lifetime even if
     * requestContext is set later.
     */
    private val lazyWinningBid by lazy {
        requestContext?.findWinningRtbBid(this)
    }

    override val winningContext: BidData?
        get() = lazyWinningBid

    /**
     * Pixel params of the winning bid take precedence, and the inherited extras apply when either
     * the bid or its pixelParams is null.
     */
    override val extras: Map<String, String>
        get() = winningContext?.pixelParams ?: super.extras

    override suspend fun getRtbInfo(activity: Activity): Map<String, Any> {
        // Returned as an empty map if onExecute is never invoked.
        var adapterPayload = emptyMap<String, Any>()

        // With the bidder enabled, the payload is assigned only from the onExecute callback, once
        // the partner has been initialized with the consent config; otherwise it is loaded
        // directly.
        if (bidderProxy.isEnabled) {
            // The partner SDK has to be initialized before the bid payload can be loaded
            val activityContext = activity.applicationContext
            val providerName = partnerName
            ExternalAdapterCommons.initializeAndExecute(
                activityContext,
                proxy,
                providerName,
                IbaConsentManager.buildConfig(partnerName, childDirected, appServices.legislationService),
                appServices.legislationService,
                listener,
                onExecute = {
                    adapterPayload = bidderProxy.loadConfig(activity) as Map<String, Any>
                }
            )
        } else {
            adapterPayload = bidderProxy.loadConfig(activity) as Map<String, Any>
        }
        return adapterPayload
    }

    override fun onPrepareAd(activity: Activity) {
        // Also taken when no bid was found; the failure goes to onAdLoaded as a NO_FILL request
        // error, and super.onPrepareAd is skipped.
        if (winningContext?.adMarkup == null) {
            listener.onAdLoaded(AdRequestError(AdLoadErrorReason.NO_FILL, "HB interstitial missing load data"))
            return
        }

        // The identifier must be set from the markup before the inherited preparation starts.
        bidderProxy.setIdentifier(winningContext?.adMarkup)
        super.onPrepareAd(activity)
    }

    /**
     * A new map on every read; for example, a priceThreshold of 3 yields kvtT = 3.0, and a null
     * threshold yields an empty map.
     */
    override val localExtras: Map<String, Any> get() {
        val extras = HashMap<String, Any>()
        payload.priceThreshold?.let {
            extras["kvtT"] = it.toDouble()
        }
        return extras
    }

    override fun getBidders2(): Map<String, RtbBidderPayload>? {
        return payload.bidders
    }

    override fun showInActivity(activity: Activity) {
        // Guards run in order: missing bid (AD_NOT_READY), missing markup (OTHER), then expiry
        // (AD_EXPIRED, reported via invokeAdShowFailed); the first failing guard returns before
        // super.showInActivity.
        if (winningContext == null) {
            listener.onAdFailed(AdShowError(AdShowErrorReason.AD_NOT_READY, "HB interstitial bid is not valid."))
            return
        }

        val markup = winningContext?.adMarkup

        if (markup == null) {
            listener.onAdFailed(AdShowError(AdShowErrorReason.OTHER, "HB interstitial missing creative."))
            return
        }

        if (winningContext?.isExpired() == true) {
            invokeAdShowFailed(AdShowError(AdShowErrorReason.AD_EXPIRED, "HB interstitial ad bid expiration reached."))
            return
        }

        super.showInActivity(activity)
    }

    override fun getRtbConfig(): CreativeApi? {
        return bidderProxy.getPrivacyState()
    }
}
