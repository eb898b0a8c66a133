/*
 * Drives a full-screen RTB creative through the base ad adapter lifecycle. onPrepareAd finds this
 * adapter's bid and has RtbProxy render it on the main thread, and onLoaded or onLoadFailed
 * reports the outcome. showInActivity later checks the current bid's expiry and registers this
 * object for render callbacks. Those callbacks are passed on as shown, failed, clicked and
 * dismissed events. cleanupAdapter releases and clears the renderer, so a show must not follow it.
 */
package bradevel

import android.app.Activity
import ad.adapter.CreationContext
import ads.adapter2.AdAdapter as BaseAdAdapter
import ads.errors.AdLoadErrorReason
import ads.errors.AdRequestError
import ads.errors.AdShowError
import ads.errors.AdShowErrorReason
import ads.events.AdEventListener
import ads.mediation.CreativeApi
import ad.selection.findWinningRtbBid
import adformat.siriusLogger
import app.ads2.AppService
import app.rtb.RtbInfoProvider
import app.rtb.RtbProxy
import app.rtb.creative.CreativeLoadCallback
import app.rtb.creative.RtbCreativeRenderCallback
import app.rtb.creative.RtbCreativeRenderer
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbAdapterPayload
import com.elvelin.inventory.navidad.core.common.mapOfNonNull

class InterstitialAdapter(
    creationContext: CreationContext,
    appServices: AppService,
    adAdapterCallbackDispatcher: AdEventListener,
    o7InventoryRendererAdapter: RtbCreativeRenderer?,
    rtbProxy: RtbProxy,
) : BaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher),
    RtbInfoProvider, CreativeLoadCallback, RtbCreativeRenderCallback {

    /**
     * Read once at construction from the creation context, so later reads of localExtras see this
     * same payload object.
     */
    private val payload: RtbAdapterPayload = creationContext.rtb.adapterPayload
    /**
     * Nullable from the start and cleared by cleanupAdapter; onPrepareAd tests it, showInActivity
     * assumes it.
     */
    private var rendererAdapter: RtbCreativeRenderer? = o7InventoryRendererAdapter
    private val rtbProxy = rtbProxy

    override fun onPrepareAd(activity: Activity) {
        siriusLogger.debug("loadAd() - Entry")

        // Takes the last RTB context whose bidder payload lists this adapter's name as a renderer
        // id; a null payload or id list is treated as no match. Among contexts A (match), B
        // (none), C (match), C wins.
        val rtbInventoryResponse = requestContext?.rtbContexts?.findLast { bid ->
            bid.bidderPayload?.rendererIds?.contains(adapterName) ?: false
        }

        // Only a price above 0 sets the score; a price of 0 keeps the existing score.
        rtbInventoryResponse?.let { bid ->
            if (bid.price > 0) {
                setScore(bid.price)
            }
        }

        if (rtbInventoryResponse != null) {
            if (rendererAdapter != null) {
                // This class implements CreativeLoadCallback, and its onLoaded and onLoadFailed
                // below report the load result. The renderer makes its views, so it runs on the
                // main thread.
                val renderer = rendererAdapter!!
                // The block renders with the renderer captured above, not the field, so a cleanup
                // that lands before the block runs does not turn it into null.
                mainThreadDispatcher.runOnMainThread {
                    rtbProxy.renderCreative(renderer, rtbInventoryResponse, activity, this)
                }
            } else {
                siriusLogger.debug("Load failed for " + adapterName + " and network: " + partnerName)
                // A matching bid exists but the renderer is gone, so the failure is OTHER, not
                // NO_FILL.
                invokeAdLoadFailed(
                    AdRequestError(
                        AdLoadErrorReason.OTHER,
                        "O7InventoryRendererAdapter already cleaned up"
                    )
                )
            }
        } else {
            // No context named this adapter as a renderer, so the load fails as NO_FILL.
            siriusLogger.debug("Load failed for " + adapterName + " and network: " + partnerName)
            val errorMessage = "Failed to load ad for RTB renderer."
            var loadErrorReason = AdLoadErrorReason.NO_FILL
            invokeAdLoadFailed(AdRequestError(loadErrorReason, errorMessage))
        }

        siriusLogger.debug("loadAd() - Exit")
    }

    override fun onLoaded() {
        siriusLogger.debug("onCreativeLoadSuccess() - Entry")
        // The safe call skips evaluating findWinningRtbBid entirely when requestContext is null;
        // the bid is applied before invokeAdLoaded runs.
        requestContext?.applyRtbBid(
            requestContext.findWinningRtbBid(
                this
            )
        )
        invokeAdLoaded()
        siriusLogger.debug("onCreativeLoadSuccess() - Exit")
    }

    override fun onLoadFailed(error: AdLoadErrorReason, message: String?) {
        siriusLogger.debug("onCreativeLoadFailure() - Entry")
        // A null message is rendered by the template as CreativeLoadFail - null.
        invokeAdLoadFailed(AdRequestError(error, "CreativeLoadFail - $message"))
        siriusLogger.debug("onCreativeLoadFailure() - Exit")
    }

    override fun showInActivity(activity: Activity) {
        siriusLogger.debug("showAd() - Entry")

        // With no current bid the expiry check is skipped and the show goes ahead.
        requestContext?.rtbBid?.let {
            if (it.isExpired()) {
                val errorMessage = "RtbRenderer Interstitial ad bid expiration reached"
                val rtbAdShowError = AdShowError(AdShowErrorReason.AD_EXPIRED, errorMessage)
                // The early return means an expired bid produces only this show failure: no shown
                // event and no callback registration.
                invokeAdShowFailed(rtbAdShowError)
                return
            }
        }

        // invokeAdShown fires as soon as the show is started, before the renderer reports
        // anything; the renderer's own success arrives later through onShown.
        invokeAdShown()
        // The !! throws if cleanupAdapter has already cleared rendererAdapter.
        rtbProxy.registerCreativeCallback(rendererAdapter!!, this)

        siriusLogger.debug("showAd() - Exit")
    }

    override fun onShown() {
        siriusLogger.debug("onCreativeRenderSuccess() - Entry")
        // Called by the renderer after registration in showInActivity, and separate from the
        // earlier invokeAdShown event.
        invokeAdShownCallback()
        siriusLogger.debug("onCreativeRenderSuccess() - Exit")
    }

    override fun onShowFailed(adapterShowError: AdShowErrorReason, errorMessage: String) {
        siriusLogger.debug("onCreativeRenderFailure() - Entry")
        invokeAdShowFailed(AdShowError(adapterShowError, errorMessage))
        siriusLogger.debug("onCreativeRenderFailure() - Exit")
    }

    /**
     * Completion is ignored for interstitials.
     */
    override fun onCompleted() {}

    override fun onClicked() {
        siriusLogger.debug("onCreativeRenderClicked() - Entry")
        invokeAdClicked()
        siriusLogger.debug("onCreativeRenderClicked() - Exit")
    }

    override fun onClosed() {
        siriusLogger.debug("onCreativeRenderClosed() - Entry")
        invokeAdDismissed(true)
        siriusLogger.debug("onCreativeRenderClosed() - Exit")
    }

    /**
     * Built on each read from the payload captured at construction, under the key kvtT.
     */
    override val localExtras: Map<String, Any>
        get() = mapOfNonNull(
            "kvtT" to payload.priceThreshold
        )

    override fun getRtbConfig(): CreativeApi? {
        // Always null: no CreativeApi configuration is supplied.
        return null
    }

    /**
     * Returns the current RTB bid's pixel params, falling back to the base class extras when the
     * context, bid or params are null.
     */
    override val extras: Map<String, String>
        get() = requestContext?.rtbBid?.pixelParams ?: super.extras

    /**
     * After this, onPrepareAd fails with OTHER and showInActivity throws. Calling it again still
     * runs rtbProxy.cleanup but skips release.
     */
    override fun cleanupAdapter() {
        siriusLogger.debug("cleanupAdapter() - Entry")
        rtbProxy.cleanup()
        rendererAdapter?.release()
        rendererAdapter = null
    }
}
