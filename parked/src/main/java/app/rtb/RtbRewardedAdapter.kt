package app.rtb

import ad.adapter.CreationContext
import ad.kind.AdService
import ad.selection.AdRequestContext
import ad.selection.isRtbBidValid2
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
import app.rtb.creative.CreativeCapabilities
import app.rtb.creative.CreativeLoadCallback
import app.rtb.creative.RtbCreativeRenderCallback
import app.rtb.creative.RtbCreativeRenderer
import app.rtb.notification.BidData
import app.rtb.params.RtbParameterProvider
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbAdapterPayload
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbBidderPayload
import com.elvelin.inventory.navidad.core.common.MapUtils

/**
 * Rewarded adapter that renders an RTB bid through rendererAdapter. It takes the bid from the
 * request context's RTB contexts when it is given them. Otherwise it preloads one itself via
 * rtbProxy. It also receives the creative load and render callbacks.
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
    private val payload: RtbAdapterPayload = creationContext.rtb.payload()
    private val adUnitSettings: AdService = creationContext.common.adService()
    /**
     * Set to null only by cleanupAdapter2. The load paths check it and report a load failure when
     * it is null.
     */
    private var rendererAdapter: RtbCreativeRenderer? = o7InventoryRendererAdapter

    //endregion
    //region Override / Interface implementation
    override fun onLoaded() {
        getSiriusLogger().debug("onCreativeLoadSuccess() - Entry")
        // A successful load records the bid with setLoadedRtbBidData before success is notified.
        // Without a request context only the notification happens.
        adRequestContext()?.setLoadedRtbBidData(getWinningContext())
        notifyLoadSuccess()
        getSiriusLogger().debug("onCreativeLoadSuccess() - Exit")
    }

    override fun onLoadFailed(error: AdLoadErrorReason, s: String?) {
        getSiriusLogger().debug("onCreativeLoadFailure() - Entry")
        // A failed load records the bid with setRtbBidData, not setLoadedRtbBidData, before the
        // failure is notified.
        adRequestContext()?.setRtbBidData(getWinningContext())
        notifyLoadFailure(
            AdRequestError(
                adLoadErrorReason = error,
                debugMessage = "CreativeLoadFail - $s"
            )
        )
        getSiriusLogger().debug("onCreativeLoadFailure() - Exit")
    }

    override fun onClosed() {
        getSiriusLogger().debug("onCreativeRenderClosed() - Entry")
        notifyClosed(sendExtraCallback = true)
        getSiriusLogger().debug("onCreativeRenderClosed() - Exit")
    }

    override fun onShowFailed(adapterShowError: AdShowErrorReason, errorMessage: String) {
        getSiriusLogger().debug("onCreativeRenderFailure() - Entry")
        notifyShowFailure(AdShowError(adapterShowError, errorMessage))
        getSiriusLogger().debug("onCreativeRenderFailure() - Exit")
    }

    override fun onCompleted() {
        getSiriusLogger().debug("onCreativeRenderCompleted() - Entry")
        // Completion of the creative starts a new load. This method sends no completion
        // notification of its own.
        startLoad()
        getSiriusLogger().debug("onCreativeRenderCompleted() - Exit")
    }

    override fun onClicked() {
        getSiriusLogger().debug("onCreativeRenderClicked() - Entry")
        notifyClicked()
        getSiriusLogger().debug("onCreativeRenderClicked() - Exit")
    }

    override fun onShown() {
        getSiriusLogger().debug("onCreativeRenderSuccess() - Entry")
        notifyShown()
        getSiriusLogger().debug("onCreativeRenderSuccess() - Exit")
    }

    override suspend fun getRtbInfo(activity: Activity): Map<String, Any?>? {
        // Uses RtbInfoProvider's implementation explicitly rather than one inherited through
        // AdAdapter.
        return super<RtbInfoProvider>.getRtbInfo(activity)
    }

    protected override fun cleanupAdapter2() {
        getSiriusLogger().debug("cleanupAdapter() - Entry")
        rtbProxy.cleanup()
        // Nulling after release means the renderer is released at most once. Later loads then end
        // in a load failure instead of rendering.
        if (rendererAdapter != null) {
            rendererAdapter!!.release()
            rendererAdapter = null
        }
    }

    override fun showInActivity(activity: Activity) {
        getSiriusLogger().debug("showAd() - Entry")
        val winningContext: BidData? = getWinningContext()
        // currentAd is assigned only by the internal preload path. When it is null, the show fails
        // through onShowFailed.
        if (winningContext == null) {
            onShowFailed(AdShowErrorReason.OTHER, "WinningContext null")
            return
        }
        // An expired bid fails with AD_EXPIRED, and no creative callback is registered.
        if (winningContext.isExpired()) {
            notifyShowFailure(
                AdShowError(
                    adapterShowError = AdShowErrorReason.AD_EXPIRED,
                    errorMessage = "Rtb Interstitial ad bid expiration reached"
                )
            )
        } else {
            // Show-started is sent before the creative callback is registered. rendererAdapter
            // must still be non-null here because only cleanupAdapter2 clears it.
            notifyShowStarted()
            rtbProxy.registerCreativeCallback(rendererAdapter!!, this)
            getSiriusLogger().debug("showAd() - Exit")
        }
    }

    override fun getBidders2(): Map<String, RtbBidderPayload>? {
        return payload.bidders
    }

    override fun getLocalExtras(): Map<String, Any?> {
        return MapUtils.mapOfNonNull("kvtT" to payload.priceThreshold)
    }

    override fun getRtbConfig(): CreativeApi? {
        return null
    }

    override fun onPrepareAd(activity: Activity) {

        getSiriusLogger().debug("loadAd() - Entry")
        val requestParam: AdRequestContext? = adRequestContext()
        val rtbContexts: List<BidData>? = requestParam?.rtbContexts

        if (rtbContexts != null) {
            // The last context whose bidder lists this adapter as a renderer is used.
            var cxt: BidData? = null
            // Contexts without a bidder payload or renderer ids are skipped. If nothing matches,
            // cxt stays null.
            for (i in rtbContexts.indices.reversed()) {
                val rtbdata = rtbContexts[i]
                val p = rtbdata.bidderPayload ?: continue
                val rIds = p.rendererIds
                if (rIds != null && rIds.contains(adapterId())) {
                    cxt = rtbdata
                    break
                }
            }
            // If we have a rtb renderer object
            val renderer = rendererAdapter
            // A released renderer and a missing matching context both end here as a load failure
            // with reason OTHER.
            if (renderer != null && cxt != null) {
                rtbProxy.renderCreative(renderer, cxt, activity, this)
            } else {
                getSiriusLogger().debug("Preload failed for " + adapterId() + " and network: " + networkName())
                notifyLoadFailure(
                    AdRequestError(
                        adLoadErrorReason = AdLoadErrorReason.OTHER,
                        debugMessage = "O7InventoryRendererAdapter already cleaned up"
                    )
                )
            }
        } else if (getWinningContext() == null) {
            // preload.
            fun internalPreload(context: Context, requestContext: AdRequestContext?): BidData {
                getSiriusLogger().debug("internalPreload() - Entry")
                // Called only from the runInBackground block below, so building parameters and the
                // preload call stay off the main thread.
                val paramProvider = RtbParameterProvider(
                    this.adapterContext(),
                    networkName(),
                    adapterData().config().parameters(),
                    requestContext?.publisherData,
                    null,
                    requestContext?.segmentList
                )
                val ad: BidData = rtbProxy.preload(
                    context,
                    AdType.REWARDED,
                    networkName(),
                    payload,
                    CreativeCapabilities.fromContext(context),
                    adapterId(),
                    adUnitSettings,
                    paramProvider,
                    requestParameters = requestContext
                )
                // The bid is kept even when it carries an error, so getWinningContext is non-null
                // after any preload.
                currentAd = ad
                // Only a positive price is reported. For example, 0.0 leaves the adapter's price
                // untouched, while 1.5 calls updatePrice(1.5).
                if (ad.price > 0.0) {
                    updatePrice(ad.price)
                }
                getSiriusLogger().debug("internalPreload() - Exit")
                return ad
            }

            // Preload runs in the background, and every outcome (render or load failure) is
            // delivered on the main thread.
            taskExecutor().runInBackground {
                val _ad: BidData = internalPreload(activity, requestParam)
                taskExecutor().runOnMainThread {
                    // There are three failure outcomes. A bid error gives NO_FILL and carries the
                    // bid's error message, code and domain. A bid rejected by isRtbBidValid2 gives
                    // NO_FILL. A released renderer gives OTHER.
                    if (_ad.error == null) {
                        if (isRtbBidValid2(_ad, this)) {
                            // Re-read after the background step because cleanupAdapter2 may have
                            // cleared the renderer in the meantime.
                            val renderer = rendererAdapter
                            if (renderer != null) {
                                rtbProxy.renderCreative(renderer, _ad, activity, this)
                            } else {
                                getSiriusLogger().debug("Preload failed for " + adapterId() + " and network: " + networkName())
                                notifyLoadFailure(
                                    AdRequestError(
                                        adLoadErrorReason = AdLoadErrorReason.OTHER,
                                        debugMessage = "O7InventoryRendererAdapter already cleaned up"
                                    )
                                )
                            }
                        } else {
                            getSiriusLogger().debug("Preload failed for " + adapterId() + " and network: " + networkName())
                            notifyLoadFailure(
                                AdRequestError(
                                    adLoadErrorReason = AdLoadErrorReason.NO_FILL,
                                    debugMessage = "Rtb winning context is null"
                                )
                            )
                        }
                    } else {
                        getSiriusLogger().debug("Preload failed for " + adapterId() + " and network: " + networkName())
                        notifyLoadFailure(
                            AdRequestError(
                                adLoadErrorReason = AdLoadErrorReason.NO_FILL,
                                debugMessage = _ad.error?.errorMessage,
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
            getSiriusLogger().debug("Preload failed for " + adapterId() + " and network: " + networkName())
            notifyLoadFailure(
                AdRequestError(
                    adLoadErrorReason = AdLoadErrorReason.NO_FILL,
                    debugMessage = "Failed to load ad for RTB renderer."
                )
            )
        }
        getSiriusLogger().debug("loadAd() - Exit")
    }

    override fun getWinningContext(): BidData? {
        return currentAd
    }

    override fun getAdapterInfo(): AdapterFilterContext {
        return adapterFilterContext {
            setProviderNetwork(this@RtbRewardedAdapter.adapterData().config().providerNetwork())
            setAdUnit(this@RtbRewardedAdapter.adapterData().config().adUnit().id())
        }
    }

    //endregion
}
