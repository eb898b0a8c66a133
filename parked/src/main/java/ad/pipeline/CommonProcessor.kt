/*
 * Handles a plain, non-bidding ad request: prepareRequest builds a request context, lets the
 * adapter decide whether to skip the request, and otherwise logs analytics and returns ACTIVE so
 * the base class loads. loadAd first reports the request to the adapter's callback dispatcher,
 * then defers to the shared blocking load. postProcess turns the final state into a failure or
 * result callback and releases the adapter unless it loaded.
 */
package ad.pipeline

import ad.model.AdUnit2
import ad.selector.SelectionContext
import ad.selector.SelectorControllerContext
import ad.storage.AdStorageController
import ads.adapter.AdAdapter
import ads.adapter.AdCallbackDispatcherParams
import ads.format.SiriusLogs
import ads.selection.AdRequestContext
import app.service.Analytics
import android.app.Activity
import androidx.annotation.RestrictTo
import com.elvelin.inventory.navidad.core.common.TaskExecutor

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class CommonProcessor(adAdapter: AdAdapter, adUnit: AdUnit2, adStorage: AdStorageController, taskExecutorService: TaskExecutor) :
    BaseAdProcessor(adAdapter, adUnit, adStorage, taskExecutorService) {
    override val type: AdProcessor.ProcessorType
        get() = AdProcessor.ProcessorType.COMMON

    override fun notifySelected() {
        // Records the adapter in storage, and passes the processor's executor to the selector
        // controller context when every link of the request context chain is present.
        storage.createAndAddAdResult2(adapter)
        adapter.requestContext?.selectionContext?.selectorControllerContext?.setTaskExecutor(taskExecutor)
    }

    override fun postProcess() {
        SiriusLogs.logger.debug("Post process - $state for ${adapter.adUnitId}")
        when (state) {
            // Failure and timeout both report loadError, which after a timeout is the TIMEOUT
            // error set by the base loadAd.
            AdProcessor.ProcessState.FAILED, AdProcessor.ProcessState.TIMEOUT -> {
                adapter.notifySelected().onAdRequestFailedWithDetails(
                    adapter,
                    loadError,
                    AdCallbackDispatcherParams.fromAdapter(adapter)
                )
                adapter.cleanup()
            }
            AdProcessor.ProcessState.LOADED -> {
                adapter.notifySelected().onAdRequestResult(
                    adapter,
                    AdCallbackDispatcherParams.fromAdapter(adapter)
                )
            }
            // ACTIVE here means the wait was interrupted, and STOPPED that the request was
            // filtered or had no request context; neither reports a result, but both release the
            // adapter.
            AdProcessor.ProcessState.ACTIVE, AdProcessor.ProcessState.STOPPED -> {
                adapter.cleanup()
            }
            else -> {
                // ignore
            }
        }
    }

    override fun prepareRequest(
        selectionContext: SelectionContext,
        selectorControllerContext: SelectorControllerContext?,
        activity: Activity,
        requestIndex: Int,
        rtbImpressionExtension: Map<String, Any>?,
        preCachedProcessor: AdProcessor?,
        floorPrice: Double?,
        scoreAdjustmentFactor: Double?
    ): AdProcessor.ProcessState {
        val reqContext = AdRequestContext(0L,
            selectionContext,
            requestIndex,
            adUnit,
            false,
            null,
            true
        )
        // Priority is taken from the count the main storage keeps for this adapter.
        adapter.priority = storage.countResultsForAdapter(adapter)
        // A non-null linked adapter means the request is filtered: it is reported through
        // onAdBidAccepted and the processor stops without loading.
        val adaptFilter = adapter.createLinkedAdapter(reqContext)
        if (adaptFilter != null) {
            adapter.notifySelected().onAdBidAccepted(adapter, adaptFilter)
            SiriusLogs.logger.debug("${adapter.adUnitId} is filtered")
            return AdProcessor.ProcessState.STOPPED
        }
        // requestIndex is zero-based, so the first provider in a selection logs 1.
        Analytics.logEvent("numberOfAdProvidersRequestedFor", requestIndex + 1, selectionContext.selectionId)
        Analytics.logEvent("lastRequestedAdProviderFor", adapter.networkName, selectionContext.selectionId)
        return AdProcessor.ProcessState.ACTIVE
    }

    override fun loadAd(activity: Activity): AdProcessor.ProcessState {
        adapter.notifySelected().trackAdRequested(adapter, null)
        return super.loadAd(activity)
    }
}
