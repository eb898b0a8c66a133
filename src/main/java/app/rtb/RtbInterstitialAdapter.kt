/*
 * Runs an RTB interstitial through the base ad adapter lifecycle. onPrepareAd picks a bid, either
 * from bid contexts already on the request context or by running internalPreload on a background
 * thread, and then asks RtbProxy to render that bid's creative with this adapter as the load
 * callback. The creative result comes back through onLoaded or onLoadFailed, which hand
 * winningContext to the request context and report success or failure. showInActivity checks
 * winningContext for presence and expiry, reports shown, and registers this adapter for render
 * events, which map onto the shown, failed, closed and clicked callbacks. cleanupAdapter releases
 * the renderer and sets it to null.
 */
package app.rtb

import android.app.Activity
import android.content.Context
import ads.adapter2.AdAdapter as BaseAdAdapter
import ads.errors.AdLoadErrorReason
import ads.errors.AdRequestError
import ads.errors.AdShowError
import ads.errors.AdShowErrorReason
import ads.events.AdEventListener
import ads.mediation.AdType
import ads.mediation.CreativeApi
import adapter.filter.AdapterFilterContext
import adapter.filter.adapterFilterContext
import ad.adapter.CreationContext
import ad.selection.AdRequestContext
import ad.selection.isRtbBidValid
import adformat.siriusLogger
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
 * Adapter for RTB Interstitial ads
 */
class RtbInterstitialAdapter(
    creationContext: CreationContext,
    appServices: AppService,
    adAdapterCallbackDispatcher: AdEventListener,
    private var rendererAdapter: RtbCreativeRenderer?,
    private val rtbProxy: RtbProxy,
) : BaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher),
    RtbBiddingSource,
    RtbInfoProvider,
    CreativeLoadCallback,
    RtbCreativeRenderCallback {

    /**
     * Read once at construction from the creation context; it supplies the price threshold for
     * localExtras, the bidder map for getBidders2 and the payload sent with each preload.
     */
    private val adapterPayload: RtbAdapterPayload =
        creationContext.rtb.adapterPayload
    /**
     * Set by internalPreload even when the bid carries an error; showInActivity, onLoaded and
     * onLoadFailed all read it.
     */
    override var winningContext: BidData? = null

    override fun getRtbConfig(): CreativeApi? = null

    override suspend fun getRtbInfo(activity: Activity) = super.getRtbInfo(activity)

    /**
     * Takes one of three paths: existing RTB contexts on the request context; a fresh preload when
     * there are no contexts and no stored winner; or an immediate NO_FILL failure when a winner is
     * already stored. Nothing is returned. Failures found here go straight to invokeAdLoadFailed,
     * and success arrives later through onLoaded or onLoadFailed from the renderer.
     */
    override fun onPrepareAd(activity: Activity) {
        siriusLogger.debug("loadAd() - Entry")

        val rtbRequestContext: AdRequestContext? = requestContext
        val rtbContexts = rtbRequestContext?.rtbContexts
        if (rtbContexts != null && rtbContexts.isNotEmpty()) {
            // Starting the iterator at size and calling previous scans the list from the end. For
            // contexts [A, B, C] where A and C both list adapterName, C is chosen.
            var contextListIterator = rtbContexts.listIterator(rtbContexts.size)
            var rtbContextToRenderCreativeWith: BidData? = null

            // The last context whose bidder lists this adapter as a renderer wins
            while (contextListIterator.hasPrevious()) {
                val candidate = contextListIterator.previous()
                // A context without a bidder payload is skipped and does not end the scan.
                val bidderPayloadByName = candidate.bidderPayload ?: continue

                // A null rendererIds counts as not listing this adapter, because the null-safe
                // contains yields null rather than true.
                if (bidderPayloadByName.rendererIds?.contains(adapterName) == true) {
                    rtbContextToRenderCreativeWith = candidate
                    break
                }
            }

            // rendererAdapter is null only after cleanupAdapter, which is why this failure says
            // "already cleaned up".
            if (rendererAdapter != null && rtbContextToRenderCreativeWith != null) {
                // Stored before rendering so that onLoaded, onLoadFailed and showInActivity all
                // see this context.
                winningContext = rtbContextToRenderCreativeWith
                rtbProxy.renderCreative(rendererAdapter!!, rtbContextToRenderCreativeWith, activity, this)
            } else {
                siriusLogger.debug(
                    "Preload failed for ${adapterName} and network: ${partnerName}"
                )
                invokeAdLoadFailed(AdRequestError(
                    AdLoadErrorReason.OTHER,
                    "O7InventoryRendererAdapter already cleaned up"
                ))
            }
        } else if (winningContext == null) {
            // Reached when the request context is null or has no RTB contexts. internalPreload
            // returns its bid synchronously, so it runs on a background thread, and the result is
            // handled back on the main thread, where the renderer and callbacks are used.
            mainThreadDispatcher.runOnBackgroundThread {
                // internalPreload also sets winningContext, so onLoaded and onLoadFailed later
                // report this same bid.
                val bid = internalPreload(activity, rtbRequestContext)

                mainThreadDispatcher.runOnMainThread {
                    if (bid.error == null) {
                        // A bid without an error must still pass isRtbBidValid before its
                        // creative is rendered.
                        if (isRtbBidValid(bid, this)) {
                            // The renderer is read here, after the preload has finished, so a
                            // cleanupAdapter that ran in the meantime leads to a load failure
                            // instead of a render.
                            if (rendererAdapter != null) {
                                rtbProxy.renderCreative(rendererAdapter!!, bid, activity, this)
                            } else {
                                siriusLogger.debug(
                                    "Preload failed for ${adapterName} and network: ${partnerName}"
                                )
                                invokeAdLoadFailed(AdRequestError(
                                    AdLoadErrorReason.OTHER,
                                    "O7InventoryRendererAdapter already cleaned up"
                                ))
                            }
                        } else {
                            siriusLogger.debug(
                                "Preload failed for $adapterName and network: $partnerName"
                            )
                            // A bid with no error that still fails isRtbBidValid is reported as
                            // NO_FILL.
                            invokeAdLoadFailed(AdRequestError(
                                AdLoadErrorReason.NO_FILL,
                                "Rtb winning context is null"
                            ))
                        }
                    } else {
                        siriusLogger.debug(
                            "Preload failed for $adapterName and network: $partnerName"
                        )
                        // The bid's own error message, code and domain are forwarded unchanged,
                        // and any of them may be null.
                        invokeAdLoadFailed(
                            AdRequestError(
                                AdLoadErrorReason.NO_FILL,
                                bid.error?.errorMessage,
                                bid.error?.errorCode,
                                bid.error?.errorDomain
                            )
                        )
                    }
                }
            }
        } else {
            // Reached when there are no RTB contexts but winningContext is already set, for
            // example by an earlier preload; no new request is made.
            siriusLogger.debug("Preload failed for $adapterName and network: $partnerName")
            invokeAdLoadFailed(
                AdRequestError(
                    AdLoadErrorReason.NO_FILL,
                    "Failed to load ad for RTB renderer."
                )
            )
        }

        // On the preload path this is logged when the method returns, before the bid has arrived.
        siriusLogger.debug("loadAd() - Exit")
    }

    override fun onLoaded() {
        siriusLogger.debug("onCreativeLoadSuccess() - Entry")
        // The bid is handed to the request context before success is reported.
        requestContext?.applyRtbBid(winningContext)
        invokeAdLoaded()
        siriusLogger.debug("onCreativeLoadSuccess() - Exit")
    }

    override fun onLoadFailed(error: AdLoadErrorReason, message: String?) {
        siriusLogger.debug("onCreativeLoadFailure() - Entry")
        // On failure the bid is still passed to the request context, through setRtbBidData rather
        // than applyRtbBid.
        requestContext?.setRtbBidData(winningContext)
        // The renderer's reason is kept and its message prefixed: "timeout" becomes
        // "CreativeLoadFail - timeout", and a null message gives "CreativeLoadFail - null".
        invokeAdLoadFailed(
            AdRequestError(
                error,
                "CreativeLoadFail - $message"
            )
        )
        siriusLogger.debug("onCreativeLoadFailure() - Exit")
    }

    override fun showInActivity(activity: Activity) {
        siriusLogger.debug("showAd() - Entry")

        val winningCreative = winningContext
        // A missing winner goes through onShowFailed, which wraps it as an OTHER show error.
        if (winningCreative == null) {
            onShowFailed(AdShowErrorReason.OTHER, "WinningContext null")
        } else {
            // Expiry is checked at show time, so a bid that was valid at load can still fail here
            // with AD_EXPIRED.
            if (winningCreative.isExpired()) {
                invokeAdShowFailed(
                    AdShowError(
                        AdShowErrorReason.AD_EXPIRED,
                        "Rtb Interstitial ad bid expiration reached"
                    )
                )
            } else {
                // Shown is reported before the renderer is asked to display. The renderer's later
                // onShown triggers invokeAdShownCallback separately.
                invokeAdShown()
                // Requires that cleanupAdapter has not run; otherwise the !! throws.
                rtbProxy.registerCreativeCallback(rendererAdapter!!, this)
                siriusLogger.debug("showAd() - Exit")
            }
        }
    }

    override fun onShown() {
        siriusLogger.debug("onCreativeRenderSuccess() - Entry")
        invokeAdShownCallback()
        siriusLogger.debug("onCreativeRenderSuccess() - Exit")
    }

    override fun onShowFailed(adapterShowError: AdShowErrorReason, errorMessage: String) {
        siriusLogger.debug("onCreativeRenderFailure() - Entry")
        invokeAdShowFailed(
            AdShowError(
                adapterShowError,
                errorMessage
            )
        )
        siriusLogger.debug("onCreativeRenderFailure() - Exit")
    }

    override fun onClosed() {
        siriusLogger.debug("onCreativeRenderClosed() - Entry")
        invokeAdDismissed(true)
        siriusLogger.debug("onCreativeRenderClosed() - Exit")
    }

    override fun onClicked() {
        siriusLogger.debug("onCreativeRenderClicked() - Entry")
        invokeAdClicked()
        siriusLogger.debug("onCreativeRenderClicked() - Exit")
    }

    /**
     * Completion events from the renderer lead to no callback.
     */
    override fun onCompleted() {
    }

    /**
     * Rebuilt on each read from the data collector's network name and ad unit id.
     */
    override val adapterInfo: AdapterFilterContext get() = adapterFilterContext {
        setProviderNetwork(dataCollector.common.adNetworkName)
        setAdUnit(dataCollector.common.adUnit.unitId)
    }

    /**
     * Recomputed on each read from the payload's price threshold.
     */
    override val localExtras: Map<String, Any>
        get() = mapOfNonNull("kvtT" to adapterPayload.priceThreshold)

    override fun getBidders2(): Map<String, RtbBidderPayload>? = adapterPayload.bidders

    /**
     * Builds a parameter provider from the app services, partner name, isIba and the request
     * context's publisher data and segment list, then calls rtbProxy.preload synchronously with
     * the screen size as the creative size. onPrepareAd runs it on a background thread.
     */
    fun internalPreload(context: Context, requestContext: AdRequestContext?): BidData {
        siriusLogger.debug("internalPreload() - Entry")

        val parameterProvider = RtbParameterProvider(
            appServices,
            partnerName,
            dataCollector.common.isIba,
            requestContext?.publisherData,
            null,
            requestContext?.segmentList
        )

        val responseBidData = rtbProxy.preload(
            context = context,
            adType = AdType.INTERSTITIAL,
            adNetworkName = partnerName,
            adapterPayload = adapterPayload,
            creativeSize = CreativeUtils.getScreenSize(context),
            rtbAdAdapterId = adapterName,
            adAdapterFactoryImplementation = dataCollector.common.factoryKind,
            provider = parameterProvider,
            requestContext = requestContext
        )

        winningContext = responseBidData

        // Only a positive price sets the score; a price of zero or below leaves the score as it
        // was.
        if (responseBidData.price > 0) {
            setScore(responseBidData.price)
        }

        siriusLogger.debug("internalPreload() - Exit")
        return responseBidData
    }

    /**
     * rtbProxy.cleanup runs first, then the renderer is released and dropped. After this, every
     * path in onPrepareAd that needs a renderer reports a load failure.
     */
    override fun cleanupAdapter() {
        siriusLogger.debug("cleanupAdapter() - Entry")
        rtbProxy.cleanup()
        rendererAdapter?.release()
        rendererAdapter = null
    }

}
