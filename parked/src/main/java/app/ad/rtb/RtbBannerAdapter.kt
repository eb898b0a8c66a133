/*
 * Adapts an RTB banner creative to the ad pipeline. onPrepareAd picks a bid response meant for
 * this ad unit, raises the floor price from it and passes the renderer, the bid and this adapter
 * to rtbProxy.load. The renderer then calls back through the CreativeCallbacks and RenderCallbacks
 * overrides, and each one forwards to a notify method on the base class. cleanupAdapter releases
 * the proxy and the renderer and clears the renderer field. After that, a new load reports a
 * failure and createView throws, so views must be created before cleanup.
 */
package app.ad.rtb

import android.app.Activity
import android.view.View
import ads.adapter.AdapterContext
import ads.error.AdAdapterLoadError
import ads.error.AdAdapterShowError
import ads.error.AdRequestError
import ads.error.AdShowError
import ads.events.AdEventListener
import ads.format.SiriusLogs
import ads.selection.BidAcceptance
import adbanner.TimedAdBase
import androidx.annotation.RestrictTo
import app.rtb.RtbProxy
import app.rtb.RtbTokenProvider
import app.service2.AppService
import com.elvelin.inventory.navidad.core.common.singletonMap
import adprovider.AdProviderConfig
import filter.AdSettings
import filter.adapterFilterContext
import renderer.CreativeCallbacks
import renderer.InventoryRendererAdapter
import renderer.RenderCallbacks

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class RtbBannerAdapter internal constructor(
    creationContext: AdapterContext.BannerContext,
    appServices: AppService,
    adAdapterCallbackDispatcher: AdEventListener,
    o7InventoryRendererAdapter: InventoryRendererAdapter?,
    private val rtbProxy: RtbProxy,
) :
    TimedAdBase(creationContext, appServices, adAdapterCallbackDispatcher), RtbTokenProvider,
    CreativeCallbacks, RenderCallbacks {

    /**
     * Nullable and mutable so that cleanupAdapter can drop it. If it is null, onPrepareAd reports
     * an OTHER load failure and createView throws through the !!.
     */
    private var rendererAdapter: InventoryRendererAdapter? = o7InventoryRendererAdapter

    /**
     * Filter settings are built from the bidder and network type of the current ad unit in state.
     */
    override fun buildAdSettings(): AdSettings = adapterFilterContext {
        bidder = state.adUnit.bidder
        network = state.adUnit.network.type
    }

    override fun onCreativeRenderFailure(adapterShowError: AdAdapterShowError, errorMessage: String) {
        notifyAdShowFailed(
            AdShowError(
                adAdapterShowError = adapterShowError,
                errorMessage = errorMessage,
            ),
        )
    }

    /**
     * The proxy is cleaned up first, then the renderer is released and dropped.
     */
    override fun cleanupAdapter() {
        SiriusLogs.getLogger().debug("cleanupAdapter() - Entry")

        rtbProxy.cleanup()

        rendererAdapter?.release()
        rendererAdapter = null
    }

    override fun onPrepareAd(activity: Activity) {
        SiriusLogs.getLogger().debug("loadAd() - Entry")

        // Pick the last bid response whose bidder payload lists this renderer
        val bidResponseData = requestContext?.bidResponses?.lastOrNull { it.bidderPayload?.rendererIds?.contains(getAdUnitId()) == true }
        // The result is null when there is no request context, no bid responses, or no response
        // whose rendererIds contain this ad unit id; that path reports NO_FILL. Example: for ad
        // unit id x with responses [A(rendererIds [x]), B(rendererIds [x, y])], B is picked
        // because it is the last match.
        if (bidResponseData != null) {
            // Only a positive price sets the floor, so a zero or negative bid leaves the existing
            // floor unchanged.
            if (bidResponseData.price > 0) setFloorPrice(bidResponseData.price)
            val renderer = rendererAdapter
            if (renderer != null) {
                // The load result arrives later through onCreativeLoadSuccess or
                // onCreativeLoadFailure, because this adapter is passed as the callback.
                rtbProxy.load(renderer, bidResponseData, activity, this)
            } else {
                SiriusLogs.getLogger().debug("Load failed for ${getAdUnitId()} and network: ${getNetworkName()}")
                notifyAdLoadFailed(AdRequestError(AdAdapterLoadError.OTHER, "O7InventoryRendererAdapter already cleaned up"))
            }
        } else {
            SiriusLogs.getLogger().debug("Load failed for ${getAdUnitId()} and network: ${getNetworkName()}")
            notifyAdLoadFailed(AdRequestError(AdAdapterLoadError.NO_FILL, "Failed to load ad for RTB renderer."))
        }

        SiriusLogs.getLogger().debug("loadAd() - Exit")
    }

    override fun onCreativeLoadSuccess() {
        SiriusLogs.getLogger().debug("onCreativeLoadSuccess() - Entry")
        // The bid acceptance is stored on the request context before the loaded notification. With
        // no request context, only the notification happens.
        requestContext?.let { it.bidAcceptance = BidAcceptance.create(it, this) }
        notifyAdLoaded()
        SiriusLogs.getLogger().debug("onCreativeLoadSuccess() - Exit")
    }

    override fun onCreativeLoadFailure(error: AdAdapterLoadError, errorMessage: String?) {
        SiriusLogs.getLogger().debug("onCreativeLoadFailure() - Entry")
        // A null message becomes the text "CreativeLoadFail - null".
        notifyAdLoadFailed(AdRequestError(error, "CreativeLoadFail - $errorMessage"))
        SiriusLogs.getLogger().debug("onCreativeLoadFailure() - Exit")
    }

    override fun createView(): View? {
        SiriusLogs.getLogger().debug("getAdView() - Entry")
        // notifyAdShown fires as soon as the view is created, which is separate from
        // onCreativeRenderSuccess and its notifyAdShownCallback.
        return rendererAdapter!!.createView(this).also {
            notifyAdShown()
            SiriusLogs.getLogger().debug("getAdView() - Exit")
        }
    }

    /**
     * The threshold is read from state.rtb.payload on every call.
     */
    override fun getExtras(): Map<String, Any?> = singletonMap(
        // Price threshold
        "kvtT" to state.rtb.payload.priceThreshold,
    )

    /**
     * Falls back to the base string extras when there is no request context or bid response.
     */
    override fun getStringExtras(): Map<String, String?> = requestContext?.bidResponse?.toTrackingMap() ?: super.getStringExtras()

    override fun onCreativeNoOp() = Unit

    override fun onCreativeRenderClicked() {
        SiriusLogs.getLogger().debug("onCreativeRenderClicked() - Invoked")
        notifyAdClicked()
    }

    override fun onCreativeRenderExpanded() {
        SiriusLogs.getLogger().debug("onCreativeRenderExpanded() - Invoked")
        // An expanded creative maps to notifyAdReleased, and a collapsed one to notifyAdAcquired.
        notifyAdReleased()
    }

    override fun onCreativeRenderClosed() {
        SiriusLogs.getLogger().debug("onCreativeRenderClosed() - Invoked")
        // Passes false here, whereas the interstitial adapter passes true.
        notifyAdDismissed(false)
    }

    override fun onCreativeRenderCollapsed() {
        SiriusLogs.getLogger().debug("onCreativeRenderCollapsed() - Invoked")
        notifyAdAcquired()
    }

    override fun onCreativeRenderSuccess() {
        notifyAdShownCallback()
    }

    override fun getCreativeInfo(): AdProviderConfig? = null

    /**
     * Keeps the inherited signal collection unchanged.
     */
    override suspend fun collectSignals(activity: Activity): Map<String, Any?>? = super.collectSignals(activity)
}
