/*
 * A rewarded RTB adapter that obtains a bid in one of two ways and hands it to a creative renderer
 * through rtbProxy. The bid is either picked from the request context's RTB contexts by renderer
 * id, or preloaded through rtbProxy on a background thread. The renderer answers through the load
 * and render callbacks implemented here, which are turned into the base adapter's invoke*
 * notifications. currentAd holds the chosen bid and is exposed as winningContext. showInActivity
 * reads it to check expiry before registering this adapter as the creative callback.
 * cleanupAdapter cleans up the proxy and releases and clears the renderer, and the load paths read
 * the renderer again so that they notice this.
 */
package app.rtb

import ad.adapter.CreationContext
import ad.kind.AdService
import ad.selection.AdRequestContext
import ad.selection.isRtbBidValid
import adapter.filter.AdapterFilterContext
import adapter.filter.adapterFilterContext
import ads.adapter2.AdAdapter
import ads.errors.AdLoadErrorReason
import ads.errors.AdRequestError
import ads.errors.AdShowError
import ads.errors.AdShowErrorReason
import ads.events.AdEventListener
import ads.mediation.AdType
import ads.mediation.CreativeApi
import adformat.getSiriusLogger
import android.app.Activity
import android.content.Context
import app.ads2.AppService
import app.rtb.creative.CreativeLoadCallback
import app.rtb.creative.RtbCreativeRenderCallback
import app.rtb.creative.RtbCreativeRenderer
import app.rtb.notification.BidData
import app.rtb.params.RtbParameterProvider
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbAdapterPayload
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbBidderPayload
import com.elvelin.inventory.navidad.core.common.mapOfNonNull
import creative.CreativeUtils

/**
 * When o7InventoryRendererAdapter is null, both the matched-context path and a valid preloaded bid
 * end in a load failure with reason OTHER.
 */
class RtbRewardedAdapter(creationContext: CreationContext, appServices: AppService, adAdapterCallbackDispatcher: AdEventListener, o7InventoryRendererAdapter: RtbCreativeRenderer?, rtbProxy: RtbProxy
) : AdAdapter(
    creationContext,
    appServices,
    adAdapterCallbackDispatcher
), RtbBiddingSource, CreativeLoadCallback, RtbInfoProvider, RtbCreativeRenderCallback {
    //region Instance variables
    private var currentAd: BidData? = null
    private val rtbProxy: RtbProxy = rtbProxy
    /**
     * Provides the bidder map, the price threshold for localExtras, and the payload passed to
     * rtbProxy.preload.
     */
    private val payload: RtbAdapterPayload = creationContext.rtb.adapterPayload
    /**
     * Passed to rtbProxy.preload as the adUnitSettings argument.
     */
    private val adUnitSettings: AdService = creationContext.common.factoryKind
    /**
     * Set to null only by cleanupAdapter. The load paths check it and report a load failure when
     * it is null.
     */
    private var rendererAdapter: RtbCreativeRenderer? = o7InventoryRendererAdapter

    //endregion
    //region Override / Interface implementation
    override fun onLoaded() {
        getSiriusLogger().debug("onCreativeLoadSuccess() - Entry")
        // A successful load records the bid with applyRtbBid before success is notified.
        // Without a request context only the notification happens.
        requestContext?.applyRtbBid(winningContext)
        invokeAdLoaded()
        getSiriusLogger().debug("onCreativeLoadSuccess() - Exit")
    }

    /**
     * s is placed into the message as is, so a null s gives "CreativeLoadFail - null", and
     * "timeout" gives "CreativeLoadFail - timeout".
     */
    override fun onLoadFailed(error: AdLoadErrorReason, s: String?) {
        getSiriusLogger().debug("onCreativeLoadFailure() - Entry")
        // A failed load records the bid with setRtbBidData, not applyRtbBid, before the
        // failure is notified.
        requestContext?.setRtbBidData(winningContext)
        invokeAdLoadFailed(
            AdRequestError(
                adAdapterLoadError = error,
                errorMessage = "CreativeLoadFail - $s"
            )
        )
        getSiriusLogger().debug("onCreativeLoadFailure() - Exit")
    }

    override fun onClosed() {
        getSiriusLogger().debug("onCreativeRenderClosed() - Entry")
        // Every renderer close is reported as a dismissal with shouldCleanup set to true.
        invokeAdDismissed(shouldCleanup = true)
        getSiriusLogger().debug("onCreativeRenderClosed() - Exit")
    }

    override fun onShowFailed(adapterShowError: AdShowErrorReason, errorMessage: String) {
        getSiriusLogger().debug("onCreativeRenderFailure() - Entry")
        invokeAdShowFailed(AdShowError(adapterShowError, errorMessage))
        getSiriusLogger().debug("onCreativeRenderFailure() - Exit")
    }

    override fun onCompleted() {
        getSiriusLogger().debug("onCreativeRenderCompleted() - Entry")
        // Render completion is answered by calling startLoad; this method sends no completion
        // notification of its own.
        startLoad()
        getSiriusLogger().debug("onCreativeRenderCompleted() - Exit")
    }

    override fun onClicked() {
        getSiriusLogger().debug("onCreativeRenderClicked() - Entry")
        invokeAdClicked()
        getSiriusLogger().debug("onCreativeRenderClicked() - Exit")
    }

    override fun onShown() {
        getSiriusLogger().debug("onCreativeRenderSuccess() - Entry")
        invokeAdShownCallback()
        getSiriusLogger().debug("onCreativeRenderSuccess() - Exit")
    }

    override suspend fun getRtbInfo(activity: Activity): Map<String, Any>? {
        // super<RtbInfoProvider> explicitly picks the RtbInfoProvider implementation of
        // getRtbInfo.
        return super<RtbInfoProvider>.getRtbInfo(activity)
    }

    protected override fun cleanupAdapter() {
        getSiriusLogger().debug("cleanupAdapter() - Entry")
        // The proxy is cleaned up on every call, but the renderer is released only once, because
        // it is set to null right after the release.
        rtbProxy.cleanup()
        if (rendererAdapter != null) {
            rendererAdapter!!.release()
            rendererAdapter = null
        }
    }

    override fun showInActivity(activity: Activity) {
        getSiriusLogger().debug("showAd() - Entry")
        val winningContext: BidData? = winningContext
        // currentAd is assigned by the matched RTB context or the internal preload path. When it is
        // null, the show fails through onShowFailed.
        if (winningContext == null) {
            // Goes through onShowFailed, so this case is reported with reason OTHER and the
            // "WinningContext null" message.
            onShowFailed(AdShowErrorReason.OTHER, "WinningContext null")
            return
        }
        // An expired bid is reported as AD_EXPIRED, and the renderer is never registered for it.
        if (winningContext.isExpired()) {
            invokeAdShowFailed(
                AdShowError(
                    adAdapterShowErrors = AdShowErrorReason.AD_EXPIRED,
                    errorMessage = "Rtb Interstitial ad bid expiration reached"
                )
            )
        } else {
            // Show-started is sent before the creative callback is registered. rendererAdapter
            // must still be non-null here because only cleanupAdapter clears it.
            invokeAdShown()
            // The renderer then reports show, click, close and completion events back through this
            // adapter's callbacks.
            rtbProxy.registerCreativeCallback(rendererAdapter!!, this)
            getSiriusLogger().debug("showAd() - Exit")
        }
    }

    override fun getBidders2(): Map<String, RtbBidderPayload>? {
        return payload.bidders
    }

    override val localExtras: Map<String, Any>
        get() = mapOfNonNull("kvtT" to payload.priceThreshold)

    override fun getRtbConfig(): CreativeApi? {
        // This adapter always returns null here.
        return null
    }

    /**
     * There are three paths. Matching RTB contexts in the request are used if present. Otherwise a
     * fresh preload runs when no bid is held yet. Otherwise the load fails with NO_FILL.
     */
    override fun onPrepareAd(activity: Activity) {

        getSiriusLogger().debug("loadAd() - Entry")
        val requestParam: AdRequestContext? = requestContext
        val rtbContexts: List<BidData>? = requestParam?.rtbContexts

        if (rtbContexts != null) {
            // The last context whose bidder lists this adapter as a renderer is used.
            var cxt: BidData? = null
            // The scan goes from the end. With contexts [A, B, C] where A and C both list
            // adapterName as a renderer id, C is chosen.
            for (i in rtbContexts.indices.reversed()) {
                val rtbdata = rtbContexts[i]
                // Contexts without a bidder payload cannot name renderers and are skipped.
                val p = rtbdata.bidderPayload ?: continue
                val rIds = p.rendererIds
                if (rIds != null && rIds.contains(adapterName)) {
                    cxt = rtbdata
                    break
                }
            }
            // If we have a rtb renderer object
            val renderer = rendererAdapter
            // The same OTHER failure, with its cleaned-up message, is reported both when the
            // renderer was released and when no context matched.
            if (renderer != null && cxt != null) {
                // currentAd is set before rendering so that onLoaded and onLoadFailed see this bid
                // as winningContext.
                currentAd = cxt
                rtbProxy.renderCreative(renderer, cxt, activity, this)
            } else {
                getSiriusLogger().debug("Preload failed for " + adapterName + " and network: " + partnerName)
                invokeAdLoadFailed(
                    AdRequestError(
                        adAdapterLoadError = AdLoadErrorReason.OTHER,
                        errorMessage = "O7InventoryRendererAdapter already cleaned up"
                    )
                )
            }
        } else if (winningContext == null) {
            // preload.
            fun internalPreload(context: Context, requestContext: AdRequestContext?): BidData {
                getSiriusLogger().debug("internalPreload() - Entry")
                // The builder is given this adapter's partnerName and IBA flag, plus the request's
                // publisher data and segment list when a request context exists.
                val paramProvider = RtbParameterProvider(
                    this.appServices,
                    partnerName,
                    dataCollector.common.isIba,
                    requestContext?.publisherData,
                    null,
                    requestContext?.segmentList
                )
                // rtbProxy.preload returns a BidData even on failure; a failure is carried in its
                // error field and handled on the main thread below.
                val ad: BidData = rtbProxy.preload(
                    context,
                    AdType.REWARDED,
                    partnerName,
                    payload,
                    CreativeUtils.getScreenSize(context),
                    adapterName,
                    adUnitSettings,
                    paramProvider,
                    requestContext = requestContext
                )
                // currentAd is set even when the bid carries an error. A later onPrepareAd without
                // RTB contexts then finds winningContext non-null and takes the final NO_FILL
                // branch.
                currentAd = ad
                // Only a positive price is reported. For example, 0.0 leaves the adapter's price
                // untouched, while 1.5 calls setScore(1.5).
                if (ad.price > 0.0) {
                    setScore(ad.price)
                }
                getSiriusLogger().debug("internalPreload() - Exit")
                return ad
            }

            // The preload runs off the main thread, and the result is validated and rendered back
            // on the main thread.
            mainThreadDispatcher.runOnBackgroundThread {
                val _ad: BidData = internalPreload(activity, requestParam)
                mainThreadDispatcher.runOnMainThread {
                    // There are three failure outcomes. A bid error gives NO_FILL and carries the
                    // bid's error message, code and domain. A bid rejected by isRtbBidValid gives
                    // NO_FILL. A released renderer gives OTHER.
                    if (_ad.error == null) {
                        // The bid is validated against this adapter before any rendering is
                        // attempted.
                        if (isRtbBidValid(_ad, this)) {
                            // Re-read after the background step because cleanupAdapter may have
                            // cleared the renderer in the meantime.
                            val renderer = rendererAdapter
                            if (renderer != null) {
                                rtbProxy.renderCreative(renderer, _ad, activity, this)
                            } else {
                                getSiriusLogger().debug("Preload failed for " + adapterName + " and network: " + partnerName)
                                invokeAdLoadFailed(
                                    AdRequestError(
                                        adAdapterLoadError = AdLoadErrorReason.OTHER,
                                        errorMessage = "O7InventoryRendererAdapter already cleaned up"
                                    )
                                )
                            }
                        } else {
                            getSiriusLogger().debug("Preload failed for " + adapterName + " and network: " + partnerName)
                            invokeAdLoadFailed(
                                AdRequestError(
                                    adAdapterLoadError = AdLoadErrorReason.NO_FILL,
                                    errorMessage = "Rtb winning context is null"
                                )
                            )
                        }
                    } else {
                        getSiriusLogger().debug("Preload failed for " + adapterName + " and network: " + partnerName)
                        invokeAdLoadFailed(
                            AdRequestError(
                                adAdapterLoadError = AdLoadErrorReason.NO_FILL,
                                errorMessage = _ad.error?.errorMessage,
                                errorCode = _ad.error?.errorCode,
                                errorDomain = _ad.error?.errorDomain
                            )
                        )
                    }
                }
            }
        } else {
            // No RTB contexts were passed in, but a winning context already exists,
            // so report a load error.
            getSiriusLogger().debug("Preload failed for " + adapterName + " and network: " + partnerName)
            // Reached when the request has no RTB contexts and a bid is already held from an
            // earlier preload or match.
            invokeAdLoadFailed(
                AdRequestError(
                    adAdapterLoadError = AdLoadErrorReason.NO_FILL,
                    errorMessage = "Failed to load ad for RTB renderer."
                )
            )
        }
        getSiriusLogger().debug("loadAd() - Exit")
    }

    /**
     * Backed directly by currentAd, so it reflects the most recent assignment made in onPrepareAd.
     */
    override val winningContext: BidData?
        get() = currentAd

    override val adapterInfo: AdapterFilterContext
        get() = adapterFilterContext {
            setProviderNetwork(this@RtbRewardedAdapter.dataCollector.common.adNetworkName)
            setAdUnit(this@RtbRewardedAdapter.dataCollector.common.adUnit.unitId)
        }

    //endregion
}
