/*
 * Builds and runs one tail-mediation ad request for a single adapter. prepareRequest gathers bid
 * data from a separate header-bidding storage and builds an AdRequestContext flagged as a
 * mediation tail. It then returns STOPPED if the adapter produces a linked adapter, and ACTIVE
 * otherwise. loadAd reports the request through the callback dispatcher before delegating to the
 * base class. postProcess turns the final state into callbacks and adapter cleanup, and
 * notifySelected records a result in the main storage and marks the selector context.
 */
package ad.pipeline

import android.app.Activity
import androidx.annotation.RestrictTo
import ads.adapter.AdAdapter
import ads.adapter.AdCallbackDispatcherParams
import logging.AdLogs
import ads.selection.AdRequestContext
import ad.storage.AdStorageController
import app.bidding.rtb.BidResponseData
import rtb.RtbAdAdapter
import app.service.Analytics
import selection.SelectionContext
import selection.SelectorControllerContext
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import adunit.AdUnit

/**
 * Handles tail mediation in the ad pipeline.
 *
 * It adds header-bidding data from [hbLoaderAdStorage] to the ad request,
 * reports the request to the adapter's callback dispatcher and handles the
 * load result (loaded, failed, timed out, stopped).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class TailMediationProcessor(
    adAdapter: AdAdapter,
    adUnit: AdUnit,
    adStorage: AdStorageController,
    private val hbLoaderAdStorage: AdStorageController,
    taskExecutorService: TaskExecutor
) : BaseAdProcessor(adAdapter, adUnit, adStorage, taskExecutorService) {

    override val type: AdProcessor.ProcessorType = AdProcessor.ProcessorType.TAIL_MEDIATION

    override fun cleanUp() {
        adapter.cleanup()
    }

    override fun notifySelected() {
        // The result goes into the main storage, not the header-bidding one. If any link in the
        // context chain is null, nothing is marked, but the result is still added.
        storage.createAndAddAdResult2(adapter)
        adapter.requestContext
            ?.selectionContext
            ?.selectorControllerContext
            ?.markSelected(taskExecutorService)
    }

    override fun postProcess() {
        AdLogs.logger.debug("Post process - $state")
        // A null state does nothing. Every other state ends with either a result callback or an
        // adapter cleanup, and the failure states get both.
        when (state) {
            AdProcessor.ProcessState.LOADED -> {
                // The context is marked loaded before the revenue fields are reported. With no
                // request context, all four fields are sent as null.
                adapter.requestContext?.markLoaded()
                adapter.callbackDispatcher
                    .onAdRequestResult(
                        adapter,
                        AdCallbackDispatcherParams(
                            revenuePartner = adapter.requestContext?.revenuePartner,
                            revenuePrecision = adapter.requestContext?.revenuePrecision,
                            revenue = adapter.requestContext?.revenue,
                            creativeId = adapter.requestContext?.creativeId
                        )
                    )
            }

            // Failure and timeout share one callback, which passes the stored loadError and a null
            // third argument, and the adapter is cleaned up afterwards.
            AdProcessor.ProcessState.FAILED, AdProcessor.ProcessState.TIMEOUT -> {
                adapter.callbackDispatcher
                    .onAdRequestFailedWithDetails(adapter, loadError, null)
                adapter.cleanup()
            }

            // These states report nothing to the dispatcher and only release the adapter.
            AdProcessor.ProcessState.STOPPED,
            AdProcessor.ProcessState.ACTIVE -> {
                adapter.cleanup()
            }

            null -> Unit
        }
    }

    override fun prepareRequest(
        selectionContext: SelectionContext,
        selectorControllerContext: SelectorControllerContext?,
        activity: Activity,
        requestIndex: Int,
        rtbImpressionExtension: Map<String, Any?>?,
        preCachedProcessor: AdProcessor?,
        floorPrice: Double?,
        scoreAdjustmentFactor: Double?
    ): AdProcessor.ProcessState {
        // The list starts with a default BidResponseData, so the context always holds at least one
        // entry. A header-bidding config, when present, becomes the second entry.
        val list = mutableListOf(BidResponseData())
        // Ends up as the context's amazonPriceBook. It stays null unless a header-bidding response
        // or a pre-cached adapter supplies a unit id.
        var amazonAdUnitId: String? = null

        // Header-bidding results are read without a comparator. Only the first
        // result from the named network whose adapter is an RtbAdAdapter is used.
        hbLoaderAdStorage.retrieveAdResults2(comparator = null)
            ?.firstOrNull {
                it.adAdapter.networkName == "amazon_publisher_services" &&
                        it.adAdapter is RtbAdAdapter
            }
            ?.let { output ->
                /* Process case: amazon */
                val rtbAdapter = output.adAdapter as RtbAdAdapter
                AdLogs.logger.debug("Pre process added Amazon data")
                rtbAdapter.getConfig()?.let { config -> list.add(config) }

                rtbAdapter.getConfig()?.extraData?.run {
                    // This is set to the header-bidding adapter's unit id only when its extra data
                    // holds a response entry, and is reset to null otherwise.
                    amazonAdUnitId = if (this["amazon_ad_response"] != null) output.adAdapter.adUnitId else null

                    // The error is copied into the current adapter's existing bid response extra
                    // data. It is skipped if the request context, bid response or extra data is
                    // null.
                    this["amazon_ad_error"]?.let { error ->
                        adapter.requestContext?.bidResponse?.extraData?.put("amazon_ad_error", error)
                    }
                }
            }

        // A pre-cached processor's adapter takes over both the revenue and the bid floor used
        // below.
        val targetAdapter = preCachedProcessor?.adapter ?: adapter

        // Append the pre-cached adapter's unit id and pick the score adjustment factor
        val adjustedScoreFactor = targetAdapter.revenue?.let { bid ->
            bid.toDouble()
            // This runs only with a pre-cached processor. With the id "A" and cached unit "B" the
            // result is "A;B", and a null or blank id gives just "B".
            preCachedProcessor?.adapter?.let { cachedAdapter ->
                amazonAdUnitId = amazonAdUnitId?.takeIf { it.isNotBlank() }
                    ?.let { "$it;${cachedAdapter.adUnitId}" }
                    ?: cachedAdapter.adUnitId
            }

            // An explicit factor wins, otherwise the bid floor is used. The whole block yields
            // null when targetAdapter.revenue is null, so no factor is passed even if one was
            // given.
            val factor = scoreAdjustmentFactor.takeIf { it != null } ?: targetAdapter.bidFloor
            AdLogs.logger.debug("Pre process added mediation data ${amazonAdUnitId}, ${targetAdapter.revenue}")
            factor
        }

        val newContext = AdRequestContext(
            selectionContext = selectionContext,
            index = requestIndex,
            adUnit = adUnit,
            bidResponseData = list,
            adMediationTail = true,
            amazonPriceBook = amazonAdUnitId,
            mediationBid = targetAdapter.revenue,
            scoreAdjustmentFactor = adjustedScoreFactor
        )


        // Priority equals the number of results already stored for this adapter, so it is zero on
        // the first one.
        adapter.setPriority(storage.countResultsForAdapter(adapter))

        // A linked adapter means the bid is reported as accepted and the processor stops here,
        // skipping the analytics below.
        adapter.createLinkedAdapter(newContext)
            ?.let { output ->
                adapter.callbackDispatcher.onAdBidAccepted(adapter, output)

                AdLogs.logger.debug("${adapter.adUnitId} is filtered")

                return AdProcessor.ProcessState.STOPPED
            }

        // Records a 1-based count, so requestIndex 0 is recorded as 1.
        Analytics.record("numberOfAdProvidersRequestedFor", requestIndex + 1, selectionContext.placementId)
        Analytics.record("lastRequestedAdProviderFor", adapter.networkName, selectionContext.placementId)

        return AdProcessor.ProcessState.ACTIVE
    }

    override fun loadAd(activity: Activity): AdProcessor.ProcessState {
        // The score fields come from the adapter's current request context and are null if it has
        // none.
        adapter.callbackDispatcher.trackAdRequested(
            adapter,
            AdCallbackDispatcherParams(
                revenuePartner = adapter.requestContext?.revenuePartner,
                score = adapter.requestContext?.score,
                adjustedScoreFactor = adapter.requestContext?.adjustedScoreFactor
            )
        )

        return super.loadAd(activity)
    }
}
