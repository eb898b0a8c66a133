/*
 * Runs one ad adapter at the mediation tail. prepareRequest builds an AdRequestContext whose bid
 * list starts with an empty BidData, adds the winning Amazon bid found in the bidding storage, and
 * records partner names and a score taken from a pre-cached processor or from the adapter itself.
 * performLoad reports the request and hands off to the base loader. postProcess reports the final
 * state and cancels the adapter on failure, timeout, stop or a still-active state. onAdDisplayed
 * stores the result and notifies the selector controller.
 */
package ads.selection2

import android.app.Activity
import ad.adapter.AdAdapter
import ad.adapter.AdAdapterCallbackDispatcherParams
import ad.selection.AdRequestContext
import ads.mediation.AdUnit2
import ads.runtime.ErrorReporter
import ads.selection.SelectionContext
import ads.selection.SelectorControllerContext
import adformat.siriusLogger
import app.ads.storage.AdStorageController
import app.rtb.RtbBiddingSource
import app.rtb.notification.BidData
import com.elvelin.inventory.navidad.core.common.TaskExecutor

/**
 * Represents the tail mediation processor
 */
class TailMediationAdSelectorProcessor(
    adAdapter: AdAdapter,
    adUnit: AdUnit2,
    adStorage: AdStorageController,
    private val hbLoaderAdStorage: AdStorageController,
    taskExecutorService: TaskExecutor
) : AbstractAdLoader(adAdapter, adUnit, adStorage, taskExecutorService) {

    override val type = AdSelectorProcessor.ProcessorType.TAIL_MEDIATION

    /**
     * Cancels the adapter whatever its state.
     */
    override fun cleanUp() {
        adAdapter.cancel()
    }

    /**
     * Unlike the HB renderer processor, this stores the result and notifies the controller without
     * expiring any bidding results.
     */
    override fun onAdDisplayed() {
        adStorage.createAndAddAdResult2(adAdapter)
        adAdapter.requestContext?.selectionContext
            ?.selectorControllerContext
            ?.dispatchAdLoaded(taskExecutorService)
    }

    override fun postProcess() {
        siriusLogger.debug("Post process - $state")
        when (state) {
            AdSelectorProcessor.LoadState.LOADED -> {
                adAdapter.requestContext?.markUpdated()
                // A loaded ad is reported with the tail mediation partner and other fields copied
                // from the request context.
                adAdapter.telemetry.trackAdLoaded(
                    adAdapter,
                    AdAdapterCallbackDispatcherParams(
                        revenuePartner = adAdapter.requestContext?.tailMediationPartner,
                        creativeId = adAdapter.requestContext?.revenuePartnerName,
                        revenue = adAdapter.requestContext?.adapterId,
                        revenuePrecision = adAdapter.requestContext?.adapterName
                    )
                )
            }
            AdSelectorProcessor.LoadState.FAILED,
            AdSelectorProcessor.LoadState.TIMEOUT -> {
                // A failure or timeout is reported with loadError and no extra parameters, then
                // the adapter is cancelled.
                adAdapter.telemetry.trackAdLoadFailed(
                    adAdapter, loadError, null
                )
                adAdapter.cancel()
            }
            AdSelectorProcessor.LoadState.STOPPED,
            AdSelectorProcessor.LoadState.ACTIVE -> {
                adAdapter.cancel()
            }
            else -> {}
        }
    }

    override fun prepareRequest(
        selectionContext: SelectionContext,
        selectorControllerContext: SelectorControllerContext?,
        activity: Activity,
        requestIndex: Int,
        rtbImpressionExtension: Map<String, Any>?,
        preCachedProcessor: AdSelectorProcessor?,
        floorPrice: Double?,
        scoreAdjustmentFactor: Double?
    ): AdSelectorProcessor.LoadState {
        // The bid list always begins with an empty BidData, so it is never empty. A winning Amazon
        // bid, if present, is appended after it.
        var tailMediationPartner: String? = null
        // starts with an empty bid
        val rtbContexts = mutableListOf(BidData())
        hbLoaderAdStorage.retrieveAdResults2(null)?.let { adResults ->
            adResults.find {
                // Only the first stored result whose adapter has this partner name and is a
                // RtbBiddingSource is used.
                it.adAdapter?.partnerName == "amazon_publisher_services" && it.adAdapter is RtbBiddingSource
            }?.let { amazonAdResult ->
                // Add the winning Amazon bid
                val amazonRtbAdapter = amazonAdResult.adAdapter as RtbBiddingSource
                siriusLogger.debug("Pre process added Amazon data")
                amazonRtbAdapter.winningContext?.let { rtbContexts.add(it) }
                amazonRtbAdapter.winningContext?.extras?.let {
                    // The partner becomes the Amazon adapter's name only when the extras hold an
                    // amazon_ad_response; otherwise it is reset to null.
                    tailMediationPartner =
                        if (it["amazon_ad_response"] == null) null
                        else amazonAdResult.adAdapter?.adapterName

                    // An amazon_ad_error is copied into the extras of the rtbBid on this adapter's
                    // current request context, if one exists, before the new context replaces it.
                    it["amazon_ad_error"]?.let { amazonAdError ->
                        adAdapter.requestContext?.rtbBid?.extras?.put(
                            "amazon_ad_error",
                            amazonAdError
                        )
                    }
                }
            }
        }

        var secondScore: Double? = null
        // The pre-cached adapter's score takes precedence over this adapter's. When the chosen
        // adapter has no score, the partner is left unchanged and secondScore stays null.
        val adapter = (preCachedProcessor?.adAdapter ?: adAdapter)
        adapter.score?.let {
            // The pre-cached adapter's name is appended. For example, partner "A" and pre-cached
            // "B" give "A;B", and a blank partner gives just "B".
            preCachedProcessor?.adAdapter?.adapterName?.let { preCachedAdapterName ->
                tailMediationPartner = (if (tailMediationPartner.isNullOrBlank()) preCachedAdapterName
                else "$tailMediationPartner;$preCachedAdapterName")
            }
            // An explicit scoreAdjustmentFactor overrides the chosen adapter's secondScore.
            secondScore = scoreAdjustmentFactor ?: adapter.secondScore
            siriusLogger.debug("Pre process added mediation data $tailMediationPartner, ${adapter.score}")
        }
        val requestContext = AdRequestContext(
            selectionContext = selectionContext, requestIndex = requestIndex, adUnit = adUnit,
            rtbContexts = rtbContexts,
            useSplitCallbackDispatcher = true,
            tailMediationPartner = tailMediationPartner,
            tailMediationScore = adapter.score,
            tailMediationAdjustmentFactor = secondScore
        )

        adAdapter.setLoadState(adStorage.countForAdapter(adAdapter))
        adAdapter.createRequestLoaderResult(requestContext)?.let {
            adAdapter.telemetry.onAdapterInitialized(adAdapter, it)
            siriusLogger.debug("${adAdapter.adapterName} is filtered")
            return AdSelectorProcessor.LoadState.STOPPED
        }
        // These values are recorded only for adapters that are not filtered. requestIndex is
        // zero-based, so index 2 records 3 providers requested.
        ErrorReporter.addMetadata("numberOfAdProvidersRequestedFor",
            requestIndex + 1, selectionContext.adType)
        ErrorReporter.addMetadata("lastRequestedAdProviderFor",
            adAdapter.partnerName, selectionContext.adType)

        return AdSelectorProcessor.LoadState.ACTIVE
    }

    override fun performLoad(activity: Activity): AdSelectorProcessor.LoadState {
        // Reports the request with the tail mediation partner, the request context's derivedScore
        // and its adjustment factor, then runs the base load.
        adAdapter.telemetry.trackAdRequested(
            adAdapter,
            AdAdapterCallbackDispatcherParams(
                revenuePartner = adAdapter.requestContext?.tailMediationPartner,
                score = adAdapter.requestContext?.derivedScore,
                adjustedScoreFactor = adAdapter.requestContext?.tailMediationAdjustmentFactor
            )
        )
        return super.performLoad(activity)
    }
}
