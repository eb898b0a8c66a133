/*
 * Adapts an external interstitial network to a real-time bid: config is read once from the request
 * context and cached, and it decides every later step. Loading continues only when the bid carries
 * an auction id, which goes to the bidder proxy first. Showing checks the bid again before it
 * hands off to the base class. The RTB payload comes from the creation context and supplies the
 * bidders and the price threshold.
 */
package ads.bidding

import android.app.Activity
import androidx.annotation.RestrictTo
import ads.adapter.AdapterContext
import ads.config.AdProviderConfig
import ads.error.AdAdapterLoadError
import ads.error.AdAdapterShowError
import ads.error.AdRequestError
import ads.error.AdShowError
import ads.events.AdEventListener
import ads.external.AdAdapterParamsFactory
import ads.external.ExternalAdapterCommons
import ads.external.ExternalInterstitialAdapter
import ads.selection.BidResponseFactory
import ads.tracking.BidTracker
import app.bidding.rtb.BidResponseData
import app.rtb.RtbBidderProvider
import app.rtb.RtbTokenProvider
import app.service2.AppService
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbBidderPayload
import sdk.ads.InterstitialAd2
import sdk.ads.NativeAdProvider

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class ExternalBiddingInterstitialAdapter(
    creationContext: AdapterContext,
    appServices: AppService,
    adAdapterCallbackDispatcher: AdEventListener,
    staticIntegration: Boolean,
    proxy: InterstitialAd2,
    private val bidderProxy: NativeAdProvider,
    private val tracker: BidTracker
) : ExternalInterstitialAdapter(
    creationContext,
    appServices,
    adAdapterCallbackDispatcher,
    staticIntegration,
    proxy
), RtbBidderProvider, RtbTokenProvider {
    /**
     * Read once at construction from the creation context's RTB data, and shared by bidderPayloads
     * and extras.
     */
    private val payload = creationContext.rtb.payload
    /**
     * Kotlin's lazy also caches a null result, so if there is no request context on first read,
     * config stays null for this adapter.
     */
    private val bidData: Lazy<BidResponseData?> = lazy { loadBidData(this) }

    private companion object {

        private fun loadBidData(adapter: ExternalBiddingInterstitialAdapter): BidResponseData? =
            adapter.getRequestContext()?.let { BidResponseFactory.create(it, adapter) }
    }

    /**
     * Both a missing bid and a bid without an auction id take the null branch, which reports
     * NO_FILL instead of loading.
     */
    override fun onPrepareAd(activity: Activity): Unit = when (config?.auctionId) {
        null -> callback.removeListener(
            AdRequestError(
                adAdapterError = AdAdapterLoadError.NO_FILL,
                message = "HB interstitial missing load data"
            )
        )

        else -> {
            // The auction id is set on the bidder proxy before super.onPrepareAd, so it is in
            // place when the base load runs.
            bidderProxy.setUserId(config?.auctionId)
            super.onPrepareAd(activity)
        }
    }

    override val bidderPayloads: Map<String, RtbBidderPayload>?
        get() = payload.bidders

    override suspend fun getRtbImpressionExtension(activity: Activity): Map<String, Any> {
        // Starts empty, so an empty map is returned if the initialization block never assigns it.
        var bidderExtras: Map<String, Any> = emptyMap()
        // The network is initialized first when the bidder requires it
        if (bidderProxy.needsInitialization()) {
            // The extras read is passed as the block to run after initialization, with a placement
            // config built for this network and test mode.
            ExternalAdapterCommons.initializeAndExecute(
                activity,
                proxy,
                networkName,
                AdAdapterParamsFactory.createPlacementConfig(
                    networkName, isTestMode, appServices.legislationService
                ),
                appServices.legislationService,
                callback
            ) {
                bidderExtras = bidderProxy.getExtras(activity)
            }
        } else {
            bidderExtras = bidderProxy.getExtras(activity)
        }
        return bidderExtras
    }

    /**
     * The first matching check wins: no bid gives AD_NOT_READY, no auction id gives OTHER, and an
     * expired bid fails through notifyAdShowFailed with AD_EXPIRED. None of these reaches
     * super.performShow.
     */
    override fun performShow(activity: Activity): Unit = when {
        config == null -> {
            callback.addListener(
                AdShowError(
                    adAdapterError = AdAdapterShowError.AD_NOT_READY,
                    message = "HB interstitial bid is not valid."
                )
            )
            Unit
        }

        config?.auctionId == null -> {
            callback.addListener(
                AdShowError(
                    adAdapterError = AdAdapterShowError.OTHER,
                    message = "HB interstitial missing creative."
                )
            )
            Unit
        }

        config?.isExpired() == true -> {
            notifyAdShowFailed(
                AdShowError(
                    adAdapterError = AdAdapterShowError.AD_EXPIRED,
                    message = "HB interstitial ad bid expiration reached."
                )
            )
            Unit
        }

        else -> super.performShow(activity)
    }

    override val bidderInfo: AdProviderConfig?
        get() = bidderProxy.config

    override val config: BidResponseData?
        get() = bidData.value

    /**
     * Falls back to the base class's strings only when there is no bid.
     */
    override val stringExtras: Map<String, String>
        get() = config?.toTrackingMap() ?: super.stringExtras

    /**
     * Builds a new map on every read. It holds "kvtT" as a Double only when the payload has a
     * price threshold (a threshold of 3 gives 3.0); otherwise it is empty.
     */
    override val extras: Map<String, Any>
        get() = HashMap<String, Any>().apply {
            payload.priceThreshold?.apply {
                put("kvtT", this.toDouble())
            }
        }
}
