/*
 * Adapts an external banner network to a real-time bid: config is read once from the request
 * context and cached, and it decides every later step. Loading continues only when the bid carries
 * an auction id, which goes to the bidder proxy first. View creation checks the bid again before
 * it hands off to the base class. The tracking strings and extras come from the bid or the
 * payload.
 */
package ads.bidding

import android.app.Activity
import android.view.View
import androidx.annotation.RestrictTo
import ads.adapter.AdapterContext
import ads.config.AdProviderConfig
import ads.error.AdAdapterLoadError
import ads.error.AdAdapterShowError
import ads.error.AdRequestError
import ads.error.AdShowError
import ads.external.AdAdapterParamsFactory
import ads.external.ExternalAdapterCommons
import ads.external.ExternalBannerAdapter
import ads.events.AdEventListener
import ads.selection.BidResponseFactory
import ads.tracking.BidTracker
import app.bidding.rtb.BidResponseData
import app.rtb.RtbBidderProvider
import app.rtb.RtbTokenProvider
import app.service2.AppService
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbAdapterPayload
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbBidderPayload
import sdk.ads.BannerAd2
import sdk.ads.NativeAdProvider

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class ExternalBiddingBannerAdapter(
    creationContext: AdapterContext.BannerContext,
    appServices: AppService,
    adAdapterCallbackDispatcher: AdEventListener,
    staticIntegration: Boolean,
    proxy: BannerAd2,
    private val bidderProxy: NativeAdProvider,
    private val payload: RtbAdapterPayload,
    private val tracker: BidTracker
) : ExternalBannerAdapter(
    creationContext,
    appServices,
    adAdapterCallbackDispatcher,
    staticIntegration,
    proxy
), RtbBidderProvider, RtbTokenProvider {
    /**
     * Kotlin's lazy also caches a null result, so if there is no request context on first read,
     * config stays null for this adapter.
     */
    private val bidData: Lazy<BidResponseData?> = lazy { loadBidData(this) }

    private companion object {

        private fun loadBidData(adapter: ExternalBiddingBannerAdapter): BidResponseData? =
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
                message = "HB banner missing load data"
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
     * expired bid fails through notifyAdShowFailed with AD_EXPIRED. Each of these returns null.
     */
    override fun createView(): View? = when {
        config == null -> {
            callback.addListener(
                AdShowError(
                    adAdapterError = AdAdapterShowError.AD_NOT_READY,
                    message = "HB banner bid is not valid."
                )
            )
            null
        }

        config?.auctionId == null -> {
            callback.addListener(
                AdShowError(
                    adAdapterError = AdAdapterShowError.OTHER,
                    message = "HB banner missing creative."
                )
            )
            null
        }

        config?.isExpired() == true -> {
            notifyAdShowFailed(
                AdShowError(
                    adAdapterError = AdAdapterShowError.AD_EXPIRED,
                    message = "HB banner ad bid expiration reached."
                )
            )
            null
        }

        else -> super.createView()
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
