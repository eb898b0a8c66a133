/*
 * Adapts a banner adapter to serve a header-bidding win. The winning RTB bid is looked up lazily
 * from the request context, and its markup is handed to the bidder config provider before loading.
 * Before a view is built, the bid is checked again for presence, markup and expiry. getRtbInfo
 * supplies the bid payload, and local extras and bidders come from the RTB payload given to the
 * constructor.
 */
package bidding.external

import ad.adapter.CreationContext
import ad.external.ExternalAdapterCommons
import ad.external.IbaConsentManager
import ad.external.ExternalBannerAdapter
import ad.selection.findWinningRtbBid
import adapters.BannerAdapter
import adapters.ConfigProvider
import ads.errors.AdShowError
import ads.errors.AdShowErrorReason
import ads.errors.AdLoadErrorReason
import ads.errors.AdRequestError
import ads.events.AdEventListener
import ads.mediation.CreativeApi
import app.ads2.AppService
import app.rtb.RtbBiddingSource
import app.rtb.RtbInfoProvider
import app.rtb.creative.ImpressionTracking
import app.rtb.notification.BidData
import android.app.Activity
import android.view.View
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbAdapterPayload
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbBidderPayload

internal class ExternalBiddingBannerAdapter(
    creationContext: CreationContext.Banner,
    appServices: AppService,
    adAdapterCallbackDispatcher: AdEventListener,
    staticIntegration: Boolean,
    proxy: BannerAdapter,
    private val bidderProxy: ConfigProvider,
    private val payload: RtbAdapterPayload,
    private val tracker: ImpressionTracking
) :
    ExternalBannerAdapter(
        creationContext,
        appServices,
        adAdapterCallbackDispatcher,
        staticIntegration,
        proxy,
    ),
    RtbBiddingSource, RtbInfoProvider {

    /**
     * The lookup runs on first read and its result, null included, is kept for the adapter's
     * lifetime, so a read made before requestContext is set stays null afterwards.
     */
    private val lazyWinningBid by lazy {
        requestContext?.findWinningRtbBid(this)
    }

    override val winningContext: BidData?
        get() = lazyWinningBid

    /**
     * With no winning bid, or a bid whose pixelParams is null, the inherited extras are used
     * instead.
     */
    override val extras: Map<String, String>
        get() = winningContext?.pixelParams ?: super.extras

    override suspend fun getRtbInfo(activity: Activity): Map<String, Any> {
        // Stays empty if onExecute is never run, so callers get an empty map rather than an
        // error.
        var adapterPayload = emptyMap<String, Any>()

        // When enabled, the payload is assigned only inside onExecute, after
        // ExternalAdapterCommons has set up the partner with the consent config built from
        // partnerName, childDirected and the legislation service.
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
        // A missing winning bid also lands here, because the safe call yields null; the failure is
        // reported through onAdLoaded as a NO_FILL request error and preparation stops.
        if (winningContext?.adMarkup == null) {
            listener.onAdLoaded(AdRequestError(AdLoadErrorReason.NO_FILL, "HB banner missing load data"))
            return
        }

        // The markup has to reach the bidder config before the inherited preparation runs.
        bidderProxy.setIdentifier(winningContext?.adMarkup)
        super.onPrepareAd(activity)
    }

    /**
     * Built fresh on each read; kvtT is set only when priceThreshold is non-null, so a threshold
     * of 2 becomes 2.0, and otherwise the map is empty.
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

    override fun createAdView(): View? {
        // Checks run in order: no bid gives AD_NOT_READY, a bid without markup gives OTHER, and an
        // expired bid gives AD_EXPIRED through invokeAdShowFailed; each case returns null, so no
        // view is created.
        if (winningContext == null) {
            listener.onAdFailed(AdShowError(AdShowErrorReason.AD_NOT_READY, "HB banner bid is not valid."))
            return null
        }

        val markup = winningContext?.adMarkup

        if (markup == null) {
            listener.onAdFailed(AdShowError(AdShowErrorReason.OTHER, "HB banner missing creative."))
            return null
        }

        if (winningContext?.isExpired() == true) {
            invokeAdShowFailed(AdShowError(AdShowErrorReason.AD_EXPIRED, "HB banner ad bid expiration reached."))
            return null
        }

        return super.createAdView()
    }

    override fun getRtbConfig(): CreativeApi? {
        return bidderProxy.getPrivacyState()
    }
}
