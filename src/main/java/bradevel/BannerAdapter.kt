/*
 * Fits an RTB-rendered banner into the base banner ad lifecycle. onPrepareAd picks this adapter's
 * bid from the request context and has RtbProxy render it on the main thread. The renderer then
 * reports back through onLoaded or onLoadFailed, which raise the load events. createAdView takes
 * the creative view from the renderer, and render callbacks such as onClicked and onClosed are
 * forwarded to the base class's event methods. rendererAdapter is shared mutable state:
 * cleanupAdapter releases and clears it, after which loads fail and createAdView throws.
 */
package bradevel

import android.app.Activity
import android.view.View
import ad.adapter.CreationContext
import ads.banner.BaseBannerAd
import ads.errors.AdLoadErrorReason
import ads.errors.AdRequestError
import ads.errors.AdShowError
import ads.errors.AdShowErrorReason
import ads.events.AdEventListener
import ads.mediation.CreativeApi
import ad.selection.findWinningRtbBid
import adapter.filter.AdapterFilterContext
import adapter.filter.adapterFilterContext
import adformat.siriusLogger
import app.ads2.AppService
import app.rtb.RtbInfoProvider
import app.rtb.RtbProxy
import app.rtb.creative.CreativeLoadCallback
import app.rtb.creative.RtbCreativeRenderCallback
import app.rtb.creative.RtbCreativeRenderer
import com.elvelin.inventory.navidad.core.common.mapOfNonNull

internal class BannerAdapter(
    creationContext: CreationContext.Banner,
    appServices: AppService,
    adAdapterCallbackDispatcher: AdEventListener,
    o7InventoryRendererAdapter: RtbCreativeRenderer?,
    rtbProxy: RtbProxy,
) : BaseBannerAd(creationContext, appServices, adAdapterCallbackDispatcher),
    RtbInfoProvider, CreativeLoadCallback, RtbCreativeRenderCallback {

    /**
     * Nullable from construction and reset to null by cleanupAdapter; onPrepareAd checks it, while
     * createAdView assumes it is still set.
     */
    private var rendererAdapter: RtbCreativeRenderer? = o7InventoryRendererAdapter
    private val rtbProxy = rtbProxy

    override fun onPrepareAd(activity: Activity) {
        siriusLogger.debug("loadAd() - Entry")

        // Picks the last request RTB context whose bidder payload lists this adapter's name among
        // its renderer ids; a missing payload or id list counts as no match. With contexts A
        // (lists it), B (does not), C (lists it), C is used; with no match the result is null.
        val rtbInventoryResponse = requestContext?.rtbContexts?.findLast { bid ->
            bid.bidderPayload?.rendererIds?.contains(adapterName) ?: false
        }

        // The score is set only for a positive price, so a bid priced 0 leaves the score
        // unchanged.
        rtbInventoryResponse?.let { bid ->
            if (bid.price > 0) {
                setScore(bid.price)
            }
        }

        if (rtbInventoryResponse != null) {
            // A null renderer here means none was supplied or cleanupAdapter has already run.
            if (rendererAdapter != null) {
                // This class implements CreativeLoadCallback, and its onLoaded and onLoadFailed
                // below report the load result. The renderer makes its views, so it runs on the
                // main thread.
                val renderer = rendererAdapter!!
                // The posted block uses the renderer captured above rather than the field, so it
                // still gets a non-null renderer if cleanupAdapter clears the field before the
                // block runs.
                mainThreadDispatcher.runOnMainThread {
                    rtbProxy.renderCreative(renderer, rtbInventoryResponse, activity, this)
                }
            } else {
                siriusLogger.debug("Load failed for " + adapterName + " and network: " + partnerName)
                // Reported as OTHER rather than NO_FILL because a matching bid exists but nothing
                // is left to render it.
                invokeAdLoadFailed(
                    AdRequestError(
                        AdLoadErrorReason.OTHER,
                        "O7InventoryRendererAdapter already cleaned up"
                    )
                )
            }
        } else {
            // No context carried this adapter's renderer id, so the load ends as NO_FILL and the
            // renderer is never touched.
            siriusLogger.debug("Load failed for " + adapterName + " and network: " + partnerName)
            val errorMessage = "Failed to load ad for RTB renderer."
            var loadErrorReason = AdLoadErrorReason.NO_FILL
            invokeAdLoadFailed(AdRequestError(loadErrorReason, errorMessage))
        }

        siriusLogger.debug("loadAd() - Exit")
    }

    override fun onLoaded() {
        siriusLogger.debug("onCreativeLoadSuccess() - Entry")
        // Because of the safe call, findWinningRtbBid is evaluated only when requestContext is
        // non-null; the bid is applied before invokeAdLoaded announces the load.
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
        // The message goes through a string template, so a null message yields CreativeLoadFail -
        // null.
        invokeAdLoadFailed(AdRequestError(error, "CreativeLoadFail - $message"))
        siriusLogger.debug("onCreativeLoadFailure() - Exit")
    }

    override fun createAdView(): View? {
        siriusLogger.debug("getAdView() - Entry")
        // This must not run after cleanupAdapter. rendererAdapter is then null and !! throws.
        val adView = rendererAdapter!!.getCreativeView(this)
        // The shown event fires each time a view is created, before the view is handed back.
        invokeAdShown()
        siriusLogger.debug("getAdView() - Exit")
        return adView
    }

    override val adapterInfo: AdapterFilterContext
        get() {
            // Rebuilt on every read from the network name and ad unit id held by dataCollector.
            return adapterFilterContext {
                this.setProviderNetwork(dataCollector.common.adNetworkName)
                this.setAdUnit(dataCollector.common.adUnit.unitId)
            }
        }

    /**
     * Read afresh on each access from the RTB adapter payload's price threshold, stored under the
     * key kvtT.
     */
    override val localExtras: Map<String, Any>
        get() = mapOfNonNull(
            "kvtT" to dataCollector.rtb.adapterPayload.priceThreshold
        )

    override fun getRtbConfig(): CreativeApi? {
        // Always null: this adapter supplies no CreativeApi configuration.
        return null
    }

    /**
     * Uses the pixel params of the request's current RTB bid; if the request context, its bid or
     * the params are null, the base class extras are returned instead.
     */
    override val extras: Map<String, String>
        get() = requestContext?.rtbBid?.pixelParams ?: super.extras

    /**
     * Renderer success maps to invokeAdShownCallback, which is a separate event from the
     * invokeAdShown call made in createAdView.
     */
    override fun onShown() = invokeAdShownCallback()

    override fun onCollapsed() {
        siriusLogger.debug("onCreativeRenderCollapsed() - Invoked")
        invokeAdExpiredCallback()
    }

    override fun onClosed() {
        siriusLogger.debug("onCreativeRenderClosed() - Invoked")
        invokeAdDismissed(false)
    }

    /**
     * Completion needs no handling for a banner, so it is ignored.
     */
    override fun onCompleted() {}

    override fun onShowFailed(adapterShowError: AdShowErrorReason, errorMessage: String) {
        invokeAdShowFailed(AdShowError(adapterShowError, errorMessage))
    }

    override fun onClicked() {
        siriusLogger.debug("onCreativeRenderClicked() - Invoked")
        invokeAdClicked()
    }

    override fun onExpanded() {
        siriusLogger.debug("onCreativeRenderExpanded() - Invoked")
        invokeAdImpressionCallback()
    }

    /**
     * After this, onPrepareAd reports OTHER and createAdView throws. A repeated call still runs
     * rtbProxy.cleanup but skips release, because the field is already null.
     */
    override fun cleanupAdapter() {
        siriusLogger.debug("cleanupAdapter() - Entry")
        rtbProxy.cleanup()
        rendererAdapter?.release()
        rendererAdapter = null
    }
}
