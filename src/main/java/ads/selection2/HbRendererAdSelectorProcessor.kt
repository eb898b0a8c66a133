/*
 * Runs one ad adapter as a loader that uses header-bidding results. Before a request it picks bids
 * from a separate bidding storage and attaches them to a new AdRequestContext. prepareRequest or
 * prepareLoad builds that context and stops early when createRequestLoaderResult returns a filter
 * result. performLoad records price and reporting fields, then hands off to the base loader.
 * postProcess reports or cancels according to the final state, and onAdDisplayed stores the result
 * and expires the consumed bids in the bidding storage.
 */
package ads.selection2

import android.app.Activity
import ad.adapter.AdAdapter
import ad.adapter.AdAdapterCallbackDispatcherParams
import ad.adapter.kvtT
import ad.selection.AdRequestContext
import ad.selection.isRtbBidValid
import ads.mediation.AdUnit2
import ads.selection.SelectionContext
import ads.selection.SelectorControllerContext
import adformat.siriusLogger
import app.ads.storage.AdStorageController
import app.rtb.RtbBiddingSource
import app.rtb.notification.BidData
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import kotlinx.coroutines.runBlocking

/**
 * Represents the HB and Renderer processor
 */
class HbRendererAdSelectorProcessor(
    adAdapter: AdAdapter,
    adUnit: AdUnit2,
    adStorage: AdStorageController,
    private val hbLoaderAdStorage: AdStorageController,
    taskExecutorService: TaskExecutor
) : AbstractAdLoader(adAdapter, adUnit, adStorage, taskExecutorService) {

    override val type = AdSelectorProcessor.ProcessorType.HB_RENDERER

    /**
     * Holds adAdapter.kvtT as read in performLoad and reported as kvtT with the request. It stays
     * null until performLoad runs.
     */
    private var cpm: Double? = null

    /**
     * Finds the rtb context whose lineItemId equals this adapter's adapterName and returns one of
     * its reportingKeys. It gives null when there is no request context, the list is empty, no
     * entry matches or the key is absent.
     */
    private fun getBidParameter(adapter: AdAdapter, parameter: String): String? {
        return adapter.requestContext?.rtbContexts?.ifEmpty { null }?.find { bid ->
            bid?.lineItemId == adapter.adapterName
        }?.reportingKeys?.get(parameter)
    }

    /**
     * Gathers the winning bid of every stored RtbBiddingSource that passes isRtbBidValid for this
     * adapter. It returns null when storage returns null.
     */
    private fun selectBidResponses(adapter: AdAdapter): List<BidData>? {
        // Only stored adapters that are RtbBiddingSource are considered. A null storage result
        // ends the method with null, not with an empty list.
        val adapterList = hbLoaderAdStorage.retrieveAdResults2(null)?.map { it.adAdapter }?.filterIsInstance<RtbBiddingSource>()
            ?: return null
        val bidResponses = ArrayList<BidData>()
        adapterList.forEach { rtbAdapter ->
            rtbAdapter.winningContext?.takeIf {
                isRtbBidValid(it, adapter)
            }?.let {
                bidResponses.add(it)
            }
        }
        // Adapters other than Google Ad Manager get only the highest-priced valid bid. For
        // example, prices 1.2 and 0.8 yield a list holding just 1.2, and no valid bid yields null
        // through ifEmpty. Google Ad Manager gets every valid bid, and that list may be empty.
        return if (!isGoogleAdManager(adapter)) {
            listOf(bidResponses.maxByOrNull { it.price }).filterNotNull().ifEmpty { null }
        } else {
            bidResponses
        }
    }

    /**
     * Joins the revenuePartner reporting key of each rtb context with ";". For example, "A", null
     * and "B" give "A;B". The result is null when there are no contexts or none has a value.
     */
    private fun buildRevenuePartners(adAdapter: AdAdapter): String? {
        return adAdapter.requestContext?.rtbContexts?.ifEmpty {
            null
        }?.map {
            it.reportingKeys["revenuePartner"]
        }?.filter {
            // Elvis binds tighter than ">", so a null key counts as length 0 and is dropped along
            // with empty strings.
            it?.length ?: 0 > 0
        }?.joinToString(";")?.ifEmpty { null }
    }

    private fun isGoogleAdManager(adAdapter: AdAdapter) =
        adAdapter.partnerName == "google_ad_manager"

    /**
     * Unlike prepareRequest, this reuses the rtbContexts already on the adapter instead of
     * selecting bids from storage. State is set to ACTIVE first, so a filtered adapter can be
     * switched to STOPPED.
     */
    override fun prepareLoad(
        selectionContext: SelectionContext,
        selControllerCtx: SelectorControllerContext,
        activity: Activity,
        requestIndex: Int
    ) {
        state = AdSelectorProcessor.LoadState.ACTIVE
        val rtbContexts = adAdapter.requestContext?.rtbContexts
        val requestContext = AdRequestContext(
            selectionContext = selectionContext, requestIndex = requestIndex, adUnit = adUnit,
            isRtbDataConsumer = true,
            rtbContexts = rtbContexts,
            useSplitCallbackDispatcher = true
        )
        adAdapter.setLoadState(adStorage.countForAdapter(adAdapter))
        // A non-null result means the adapter is filtered. Its reason is logged and the
        // activity-resume step is skipped.
        adAdapter.createRequestLoaderResult(requestContext)?.let {
            siriusLogger.debug("${adAdapter.adapterName} is filtered - ${it.reason}")
            state = AdSelectorProcessor.LoadState.STOPPED
            return
        }
        siriusLogger.debug("${adAdapter.adapterName} pre load")
        // runBlocking holds the calling thread until the suspending onActivityResumed returns.
        runBlocking {
            adAdapter.onActivityResumed(activity)
        }
    }

    override fun onAdDisplayed() {
        // Saves the displayed adapter's result and notifies the selector controller through the
        // task executor. It then expires, in the bidding storage, the results of each bidder whose
        // bid was attached, using the selection timeout.
        adStorage.createAndAddAdResult2(adAdapter)
        val requestContext = adAdapter.requestContext
        requestContext?.selectionContext
            ?.selectorControllerContext
            ?.dispatchAdLoaded(taskExecutorService)
        if (requestContext?.rtbContexts != null) {
            for (bidData in requestContext.rtbContexts) {
                hbLoaderAdStorage.expireAdResultForSelection2(
                    requestContext.selectionTimeout,
                    adapterName = bidData.bidderName
                )
            }
        }
    }

    override fun postProcess() {
        siriusLogger.debug("Post process - $state for ${adAdapter.adapterName}")
        // A null state does nothing. STOPPED and ACTIVE cancel the adapter without telemetry, and
        // other unlisted states are ignored.
        state?.let {
            when (it) {
                AdSelectorProcessor.LoadState.LOADED -> {
                    val requestContext = adAdapter.requestContext
                    if (requestContext != null) {
                        adAdapter.requestContext?.markUpdated()
                        // The creative type comes from the first bid of the request context's
                        // rtbBid seatBid, or null anywhere along that chain.
                        adAdapter.telemetry.trackAdLoaded(
                            adAdapter,
                            AdAdapterCallbackDispatcherParams(
                                kvtT = adAdapter.kvtT,
                                creativeType = requestContext.rtbBid?.seatBid?.bid?.firstOrNull()?.ext?.prebid?.type?.name
                            )
                        )
                    } else {
                        siriusLogger.debug("Post process - loaded ${adAdapter.adapterName} missing request context")
                    }
                }
                AdSelectorProcessor.LoadState.FAILED,
                AdSelectorProcessor.LoadState.TIMEOUT -> {
                    // A failure or timeout is reported with loadError before the adapter is
                    // cancelled.
                    adAdapter.telemetry.trackAdLoadFailed(
                        adAdapter, loadError,
                        AdAdapterCallbackDispatcherParams(
                            kvtT = adAdapter.kvtT,
                            creativeType = adAdapter.requestContext?.rtbBid?.seatBid?.bid?.firstOrNull()?.ext?.prebid?.type?.name
                        )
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
    }

    /**
     * Selects bids through selectBidResponses and applies price data from rtbImpressionExtension.
     * When filtered, it reports the filter result through onAdapterInitialized and returns
     * STOPPED; otherwise it returns ACTIVE. The returned state is not assigned to state here.
     */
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
        val rtbContexts = selectBidResponses(adAdapter)
        val requestContext = AdRequestContext(
            selectionContext = selectionContext, requestIndex = requestIndex, adUnit = adUnit,
            isRtbDataConsumer = true,
            rtbContexts = rtbContexts,
            useSplitCallbackDispatcher = true
        ).apply {
            setPriceData(rtbImpressionExtension)
        }

        adAdapter.setLoadState(adStorage.countForAdapter(adAdapter))
        adAdapter.createRequestLoaderResult(requestContext)?.let {
            adAdapter.telemetry.onAdapterInitialized(adAdapter, it)
            siriusLogger.debug("${adAdapter.adapterName} is filtered")
            return AdSelectorProcessor.LoadState.STOPPED
        }
        return AdSelectorProcessor.LoadState.ACTIVE
    }

    override fun performLoad(activity: Activity): AdSelectorProcessor.LoadState {
        // Reports the request with the joined revenue partners, the matching bid's creativeId and
        // campaignId, and the adapter's score and secondScore, before the base load starts.
        cpm = adAdapter.kvtT
        val revenuePartners = buildRevenuePartners(adAdapter)
        adAdapter.telemetry.trackAdRequested(
            adAdapter,
            AdAdapterCallbackDispatcherParams(
                revenuePartner = revenuePartners,
                kvtT = cpm,
                creativeId = getBidParameter(adAdapter, "creativeId"),
                campaignId = getBidParameter(adAdapter, "campaignId"),
                score = adAdapter.score,
                adjustedScoreFactor = adAdapter.secondScore
            )
        )
        return super.performLoad(activity)
    }
}
