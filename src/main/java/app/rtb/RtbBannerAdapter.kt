/*
 * Banner adapter that obtains an RTB bid, renders its creative and reports load, show, click and
 * dismiss results through the base banner's invoke methods. onPrepareAd takes one of three paths.
 * It picks a bid already in the request context, or preloads a fresh bid on a background thread
 * and renders it on the main thread, or fails with NO_FILL when a bid was already set. Rendering
 * is handed to the proxy with this adapter as callback. winningContext is the shared state: load
 * results are written back to the request context from it, and createAdView refuses to run without
 * it. cleanupAdapter nulls the renderer, which later steps check.
 */
package app.rtb

import android.app.Activity
import android.content.Context
import android.view.View
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbBidderPayload
import com.elvelin.inventory.navidad.core.common.mapOfNonNull
import ad.adapter.CreationContext
import ad.selection.AdRequestContext
import ad.selection.isRtbBidValid
import ads.banner.BaseBannerAd
import ads.errors.AdLoadErrorReason
import ads.errors.AdRequestError
import ads.errors.AdShowError
import ads.errors.AdShowErrorReason
import ads.events.AdEventListener
import ads.mediation.AdType
import ads.mediation.CreativeApi
import adapter.filter.AdapterFilterContext
import adapter.filter.adapterFilterContext
import adformat.siriusLogger
import app.ads2.AppService
import app.rtb.creative.CreativeLoadCallback
import app.rtb.creative.RtbCreativeFactory
import app.rtb.creative.RtbCreativeRenderCallback
import app.rtb.creative.RtbCreativeRenderer
import app.rtb.notification.BidData
import app.rtb.params.RtbParameterProvider

internal class RtbBannerAdapter(creationContext: CreationContext.Banner,
                       appServices: AppService,
                       adAdapterCallbackDispatcher: AdEventListener,
                       private var rendererAdapter: RtbCreativeRenderer?,
                       private val rtbProxy: RtbProxy) : BaseBannerAd(creationContext,
        appServices,
        adAdapterCallbackDispatcher),
        RtbCreativeRenderCallback, CreativeLoadCallback, RtbBiddingSource, RtbInfoProvider {

    /**
     * Set by preloadAd, or when a bid from the request context is rendered. Once set, later calls
     * to onPrepareAd fail with NO_FILL.
     */
    override var winningContext: BidData? = null
        private set

    /**
     * Rebuilt on each read from the current adapter payload's price threshold.
     */
    override val localExtras: Map<String, Any>
        get() = mapOfNonNull("kvtT" to dataCollector.rtb.adapterPayload.priceThreshold)

    override fun getBidders2(): Map<String, RtbBidderPayload>? {
        return dataCollector.rtb.adapterPayload.bidders
    }

    /**
     * Recomputed on each read; identifies this adapter to filters by network name and ad unit id.
     */
    override val adapterInfo: AdapterFilterContext
        get() = adapterFilterContext {
            setProviderNetwork(dataCollector.common.adNetworkName)
            setAdUnit(dataCollector.common.adUnit.unitId)
        }

    /**
     * Blocking call, run from a background thread in onPrepareAd. Builds parameters from the
     * request context, or from nulls when there is none, and asks the proxy for a bid with a fresh
     * default creative factory. The result is stored as winningContext and returned even when it
     * carries an error.
     */
    private fun preloadAd(context: Context, requestContext: AdRequestContext?): BidData {
        siriusLogger.debug("internalPreload() - Entry")

        val rtbParams = RtbParameterProvider(
                appServices,
                partnerName,
                dataCollector.common.isIba,
                requestContext?.publisherData,
                null,
                requestContext?.segmentList)

        val rtbContext = rtbProxy.preload(context,
                AdType.BANNER,
                partnerName,
                dataCollector.rtb.adapterPayload,
                RtbCreativeFactory.createDefault(),
                adapterName,
                dataCollector.common.factoryKind,
                rtbParams,
                requestContext)

        winningContext = rtbContext
        // Score is set only for a positive price; a bid priced 0 leaves the score as it was.
        if (rtbContext.price > 0) {
            setScore(rtbContext.price)
        }

        siriusLogger.debug("internalPreload() - Exit")

        return rtbContext
    }

    override fun onPrepareAd(activity: Activity) {
        siriusLogger.debug("loadAd() - Entry")
        val adRequestContext = requestContext
        var rendererConfig: BidData? = null

        // A request context carrying bid data takes precedence over preloading, even when
        // winningContext is already set.
        if (adRequestContext?.rtbContexts != null) {
            // Iterate from the end of the list.
            val rtbContexts = adRequestContext.rtbContexts!!
            val listIterator = rtbContexts.listIterator(rtbContexts.size)

            // Walking backwards picks the last bid whose payload names this adapter as a renderer;
            // bids with no payload or renderer list are skipped. E.g. with bids A, B, C where A
            // and C list this adapter, C is chosen.
            while (listIterator.hasPrevious()) {
                val previous = listIterator.previous()
                if (previous.bidderPayload?.rendererIds?.contains(adapterName) == true) {
                    rendererConfig = previous
                    break
                }

            }

            // Also reached when no bid names this adapter, which is reported with the same cleanup
            // message.
            if (rendererAdapter != null && rendererConfig != null) {
                winningContext = rendererConfig
                rtbProxy.renderCreative(rendererAdapter!!, rendererConfig!!, activity, this)
            } else {
                siriusLogger.debug("Preload failed for $adapterName and network: $partnerName")
                invokeAdLoadFailed(AdRequestError(AdLoadErrorReason.OTHER,
                        "O7InventoryRendererAdapter already cleaned up"))
            }
        } else if (winningContext == null) {
            // The preload result is assigned to the captured local off the main thread, then
            // checked and rendered on the main thread.
            mainThreadDispatcher.runOnBackgroundThread {
                rendererConfig = preloadAd(activity, adRequestContext)
                mainThreadDispatcher.runOnMainThread {
                    // An error on the bid fails the load as NO_FILL with the bid's message, code
                    // and domain; otherwise the bid must still pass isRtbBidValid.
                    if (rendererConfig?.error == null) {
                        if (isRtbBidValid(rendererConfig!!, this@RtbBannerAdapter)) {
                            // The renderer can be nulled by cleanupAdapter while the preload was
                            // running.
                            if (rendererAdapter != null) {
                                rtbProxy.renderCreative(rendererAdapter!!,
                                        rendererConfig!!,
                                        activity,
                                        this@RtbBannerAdapter)
                            } else {
                                siriusLogger.debug("Preload failed for $adapterName and network: $partnerName")
                                invokeAdLoadFailed(AdRequestError(AdLoadErrorReason.OTHER,
                                        "O7InventoryRendererAdapter already cleaned up"))
                            }
                        } else {
                            siriusLogger.debug("Preload failed for $adapterName and network: $partnerName")
                            invokeAdLoadFailed(AdRequestError(AdLoadErrorReason.NO_FILL,
                                    "Rtb winning context is null"))
                        }
                    } else {
                        siriusLogger.debug("Preload failed for $adapterName and network: $partnerName")
                        invokeAdLoadFailed(AdRequestError(AdLoadErrorReason.NO_FILL,
                                rendererConfig!!.error?.errorMessage,
                                rendererConfig!!.error?.errorCode,
                                rendererConfig!!.error?.errorDomain))
                    }
                }
            }
        } else {
            // winningContext is already set and the request has no bids, so a second prepare is
            // refused.
            siriusLogger.debug("Preload failed for $adapterName and network: $partnerName")
            invokeAdLoadFailed(AdRequestError(AdLoadErrorReason.NO_FILL,
                    "Failed to load ad for RTB renderer."))
        }

        siriusLogger.debug("loadAd() - Exit")

    }

    /**
     * On failure the bid is written back with setRtbBidData, while onLoaded applies it with
     * applyRtbBid.
     */
    override fun onLoadFailed(error: AdLoadErrorReason, message: String?) {
        siriusLogger.debug("onCreativeLoadFailure() - Entry")
        requestContext?.setRtbBidData(winningContext)
        invokeAdLoadFailed(AdRequestError(error, "CreativeLoadFail - $message"))
        siriusLogger.debug("onCreativeLoadFailure() - Exit")
    }

    override fun onLoaded() {
        siriusLogger.debug("onCreativeLoadSuccess() - Entry")
        requestContext?.applyRtbBid(winningContext)
        invokeAdLoaded()
        siriusLogger.debug("onCreativeLoadSuccess() - Exit")
    }

    /**
     * Needs a prior bid; without winningContext it reports a show failure and returns null.
     */
    public override fun createAdView(): View? {
        siriusLogger.debug("getAdView() - Entry")
        if (winningContext == null) {
            onShowFailed(AdShowErrorReason.OTHER, "WinningContext null")
            return null
        }

        val bannerView = rendererAdapter!!.getCreativeView(this)
        // The shown event fires when the view is created, separately from the callback in
        // onShown.
        invokeAdShown()

        siriusLogger.debug("getAdView() - Exit")

        return bannerView
    }

    override fun onShown() {
        siriusLogger.debug("onCreativeRenderSuccess() - Entry")
        invokeAdShownCallback()
        siriusLogger.debug("onCreativeRenderSuccess() - Exit")
    }

    override fun onShowFailed(adapterShowError: AdShowErrorReason, errorMessage: String) {
        siriusLogger.debug("onCreativeRenderFailure() - Entry")
        invokeAdShowFailed(AdShowError(adapterShowError, errorMessage))
        siriusLogger.debug("onCreativeRenderFailure() - Exit")
    }

    /**
     * Completion is ignored for banners.
     */
    override fun onCompleted() {}

    /**
     * Delegates to the interface default, which returns an empty map.
     */
    override suspend fun getRtbInfo(activity: Activity): Map<String, Any>? {
        return super<RtbInfoProvider>.getRtbInfo(activity)
    }

    override fun getRtbConfig(): CreativeApi? {
        return null
    }

    override fun onClicked() {
        siriusLogger.debug("onCreativeRenderClicked() - Invoked")
        invokeAdClicked()
    }

    override fun onClosed() {
        siriusLogger.debug("onCreativeRenderClosed() - Invoked")
        invokeAdDismissed(false)
    }

    /**
     * Cleans up the proxy first, then releases and drops the renderer, so pending preloads and
     * later prepares fail with OTHER.
     */
    override fun cleanupAdapter() {
        siriusLogger.debug("cleanupAdapter() - Entry")
        rtbProxy.cleanup()
        rendererAdapter?.release()
        rendererAdapter = null
    }


}
