/*
 * Adapts a header-bidding rewarded ad unit to the base ad unit. Bid data comes from the request
 * context, and the bidder list and price threshold come from the adapter context's RTB payload.
 * The bid response is built on the first read of config and then reused by showAd,
 * checkBeforeShow, extras and the auction id given to bidderProxy. The RTB token path returns the
 * bidder's extras, wrapped in network initialization when the bidder is enabled.
 */
package ads.bidding

import android.app.Activity
import androidx.annotation.RestrictTo
import ads.adapter.AdapterContext
import ads.events.AdEventListener
import ads.error.AdAdapterLoadError
import ads.error.AdAdapterShowError
import ads.error.AdRequestError
import ads.error.AdShowError
import ads.external.AdAdapterParamsFactory
import ads.external.AdUnit2
import ads.external.ExternalAdapterCommons
import ads.selection.BidResponseFactory
import app.bidding.rtb.BidResponseData
import app.rtb.RtbBidderProvider
import app.rtb.RtbTokenProvider
import app.service2.AppService
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbAdapterPayload
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbBidderPayload
import sdk.ads.InterstitialAd2
import sdk.ads.NativeAdProvider
import tracking.ShowCallbackBase

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal class RewardedBiddingAdapter(
    creationContext: AdapterContext,
    appServices: AppService,
    adAdapterCallbackDispatcher: AdEventListener,
    staticIntegration: Boolean,
    proxy: InterstitialAd2,
    private val bidderProxy: NativeAdProvider,
    private  val tracker: ShowCallbackBase,
) : AdUnit2(
        creationContext,
        appServices,
        adAdapterCallbackDispatcher,
        staticIntegration,
        proxy,
    ),
    RtbBidderProvider,
    RtbTokenProvider {
    private val payload: RtbAdapterPayload = creationContext.rtb.payload

    /**
     * Evaluated once: if requestContext is null at first access, that null is cached too, so
     * config stays null for the rest of this adapter's life even if a context appears later.
     */
    private val lazyLoadData by lazy {
        requestContext?.let { BidResponseFactory.create(it, this@RewardedBiddingAdapter) }
    }

    override fun showAd(activity: Activity) {
        // A missing auction id is reported as a NO_FILL load error rather than a show error, and
        // super.showAd is skipped.
        if (config?.auctionId == null) {
            loadListener.onLoadError(
                AdRequestError(
                    AdAdapterLoadError.NO_FILL,
                    "HB rewarded missing load data",
                ),
            )
            return
        }
        // The auction id is handed to the bidder before the base show runs.
        bidderProxy.userId = config?.auctionId
        super.showAd(activity)
    }

    override fun getBidderPayloads(): Map<String, RtbBidderPayload>? = payload.bidders

    override suspend fun getRtbImpressionExtension(activity: Activity): Map<String, Any> {
        val result = if (bidderProxy.isEnabled) {
            // Filled only inside exec, so if initializeAndExecute never runs that lambda, the
            // empty map is returned.
            var adErrors: Map<String, Any> = mapOf()
            ExternalAdapterCommons.initializeAndExecute(
                activity = activity,
                proxy = proxy,
                adapter = networkName,
                adSettings = AdAdapterParamsFactory.createPlacementConfig(
                    networkName,
                    placement,
                    appServices.legislationService,
                ),
                legislationService = appServices.legislationService,
                eventDispatcher = loadListener,
                exec = {
                    adErrors = bidderProxy.getExtras(activity)
                },
            )

            adErrors
        } else {
            bidderProxy.getExtras(activity)
        }

        return result
    }

    /**
     * Checks run in this order, and each failure returns before super.checkBeforeShow. No bid
     * gives AD_NOT_READY and no auction id gives OTHER, both through loadListener. An expired bid
     * gives AD_EXPIRED through notifyAdShowFailed.
     */
    override fun checkBeforeShow(activity: Activity) {
        if (config == null) {
            loadListener.onShowError(
                AdShowError(
                    AdAdapterShowError.AD_NOT_READY,
                    "HB rewarded bid is not valid.",
                ),
            )
            return
        }

        if (config?.auctionId == null) {
            loadListener.onShowError(
                AdShowError(
                    AdAdapterShowError.OTHER,
                    "HB rewarded missing creative.",
                ),
            )
            return
        }
        if (config?.isExpired == true) {
            notifyAdShowFailed(
                AdShowError(
                    AdAdapterShowError.AD_EXPIRED,
                    "HB rewarded ad bid expiration reached.",
                ),
            )
            return
        }

        super.checkBeforeShow(activity)
    }

    override fun getBidderInfo() = bidderProxy.config

    override val config: BidResponseData?
        get() = lazyLoadData

    override val extras: Map<String, String>
        get() = config?.toTrackingMap() ?: super.extras

    /**
     * A new map on each read: it holds kvtT as a Double only when the payload has a price
     * threshold, and is empty otherwise.
     */
    override val keyValues: Map<String, Any>
        get() =
            HashMap<String, Any>().apply {
                payload.priceThreshold?.let {
                    put("kvtT", it.toDouble())
                }
            }
}
