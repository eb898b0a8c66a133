/*
 * Adapts an RTB fullscreen creative to the ad pipeline. Loading matches the banner flow: a bid
 * response for this ad unit is chosen, its positive price becomes the floor, and rtbProxy.load
 * reports back through onCreativeLoadSuccess or onCreativeLoadFailure. performShow then rejects
 * expired bids, signals that the ad is shown and asks rtbProxy to show the renderer. Render events
 * are forwarded as click, dismiss, shown-callback and show-failure notifications. cleanupAdapter
 * clears the renderer, so a performShow that runs after cleanup throws.
 */
package app.ad.rtb

import android.app.Activity
import ads.adapter.AdapterContext
import ads.AdapterWithCallbacks
import ads.error.AdAdapterLoadError
import ads.error.AdAdapterShowError
import ads.error.AdRequestError
import ads.error.AdShowError
import ads.events.AdEventListener
import ads.format.SiriusLogs
import ads.selection.BidAcceptance
import androidx.annotation.RestrictTo
import app.rtb.RtbProxy
import app.rtb.RtbTokenProvider
import app.service2.AppService
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbAdapterPayload
import com.elvelin.inventory.navidad.core.common.singletonMap
import adprovider.AdProviderConfig
import renderer.CreativeCallbacks
import renderer.InventoryRendererAdapter
import renderer.RenderCallbacks

/**
 * Renderer Adapter class responsible for fullscreen renderer
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class RtbInterstitialAdapter internal constructor(
    creationContext: AdapterContext,
    appServices: AppService,
    adAdapterCallbackDispatcher: AdEventListener,
    o7InventoryRendererAdapter: InventoryRendererAdapter?,
    private val rtbProxy: RtbProxy,
) : AdapterWithCallbacks(creationContext, appServices, adAdapterCallbackDispatcher), RtbTokenProvider,
    CreativeCallbacks, RenderCallbacks {

    /**
     * Set to null by cleanupAdapter; onPrepareAd checks it, while performShow dereferences it with
     * !!.
     */
    private var rendererAdapter: InventoryRendererAdapter? = o7InventoryRendererAdapter

    /**
     * Captured once from the creation context at construction, so getExtras always reads this
     * payload.
     */
    private val adapterPayload: RtbAdapterPayload = creationContext.rtb.payload

    /**
     * The proxy is cleaned up before the renderer is released and cleared.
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

        // A null result covers no request context, no responses, or no response listing this ad
        // unit id in rendererIds, and it reports NO_FILL. When several responses match, the last
        // one wins.
        if (bidResponseData != null) {
            // Zero or negative prices leave the floor price untouched.
            if (bidResponseData.price > 0) {
                setFloorPrice(bidResponseData.price)
            }
            val renderer = rendererAdapter
            if (renderer != null) {
                // Completion comes back asynchronously through this adapter's creative callbacks.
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

    override fun performShow(activity: Activity) {
        SiriusLogs.getLogger().debug("showAd() - Entry")

        // Only a bid response that reports itself expired blocks the show. A missing context or
        // bid response lets the show proceed.
        if (requestContext?.bidResponse?.isExpired() == true) {
            notifyAdShowFailed(AdShowError(AdAdapterShowError.AD_EXPIRED, "RtbRenderer Interstitial ad bid expiration reached"))
            return
        }

        // The shown notification goes out before the proxy show call, so it is sent even if
        // rendering later fails through onCreativeRenderFailure.
        notifyAdShown()
        // Throws a NullPointerException if cleanupAdapter has already cleared the renderer.
        rtbProxy.show(rendererAdapter!!, this)
        SiriusLogs.getLogger().debug("showAd() - Exit")
    }

    override fun onCreativeLoadSuccess() {
        SiriusLogs.getLogger().debug("onCreativeLoadSuccess() - Entry")
        // The bid acceptance is recorded on the request context, if one exists, before the loaded
        // notification.
        requestContext?.let { it.bidAcceptance = BidAcceptance.create(it, this) }
        notifyAdLoaded()
        SiriusLogs.getLogger().debug("onCreativeLoadSuccess() - Exit")
    }

    override fun onCreativeNoOp() = Unit

    override fun onCreativeLoadFailure(error: AdAdapterLoadError, errorMessage: String?) {
        SiriusLogs.getLogger().debug("onCreativeLoadFailure() - Entry")
        // A null errorMessage is rendered as "null" in the message text.
        notifyAdLoadFailed(AdRequestError(error, "CreativeLoadFail - $errorMessage"))
        SiriusLogs.getLogger().debug("onCreativeLoadFailure() - Exit")
    }

    override fun onCreativeRenderSuccess() {
        SiriusLogs.getLogger().debug("onCreativeRenderSuccess() - Entry")
        // This is a separate notification from the notifyAdShown sent in performShow.
        notifyAdShownCallback()
        SiriusLogs.getLogger().debug("onCreativeRenderSuccess() - Exit")
    }

    override fun onCreativeRenderClicked() {
        SiriusLogs.getLogger().debug("onCreativeRenderClicked() - Entry")
        notifyAdClicked()
        SiriusLogs.getLogger().debug("onCreativeRenderClicked() - Exit")
    }

    override fun onCreativeRenderClosed() {
        SiriusLogs.getLogger().debug("onCreativeRenderClosed() - Entry")
        // Passes true here, whereas the banner adapter passes false.
        notifyAdDismissed(true)
        SiriusLogs.getLogger().debug("onCreativeRenderClosed() - Exit")
    }

    override fun getCreativeInfo(): AdProviderConfig? = null

    override fun onCreativeRenderFailure(adapterShowError: AdAdapterShowError, errorMessage: String) {
        SiriusLogs.getLogger().debug("onCreativeRenderFailure() - Entry")
        notifyAdShowFailed(AdShowError(adapterShowError, errorMessage))
        SiriusLogs.getLogger().debug("onCreativeRenderFailure() - Exit")
    }

    /**
     * The price threshold comes from the payload captured at construction, not from current state.
     */
    override fun getExtras(): Map<String, Any?> = singletonMap(
        // Price threshold
        "kvtT" to adapterPayload.priceThreshold,
    )

    /**
     * The qualifier explicitly selects the RtbTokenProvider implementation of collectSignals.
     */
    override suspend fun collectSignals(activity: Activity): Map<String, Any?>? = super<RtbTokenProvider>.collectSignals(activity)

    /**
     * Uses the bid response's tracking map, and falls back to the base extras when there is no
     * request context or bid response.
     */
    override fun getStringExtras(): Map<String, String?> = requestContext?.bidResponse?.toTrackingMap() ?: super.getStringExtras()
}
