/*
 * Loads an ad for a single adapter using the shared blocking load of AbstractAdLoader, with a
 * plain request that carries no bid data. Each step reports to the adapter's telemetry, and a
 * later display stores the result in adStorage and tells the controller the ad loaded.
 */
package ads.selection2

import android.app.Activity
import ad.adapter.AdAdapterCallbackDispatcherParams
import ad.selection.AdRequestContext
import ads.runtime.ErrorReporter
import ads.selection.SelectionContext
import ads.selection.SelectorControllerContext
import adformat.siriusLogger
import ads.mediation.AdUnit2
import ad.adapter.AdAdapter
import app.ads.storage.AdStorageController
import com.elvelin.inventory.navidad.core.common.TaskExecutor

class CommonAdLoader(
    adAdapter: AdAdapter,
    adUnit: AdUnit2,
    adStorage: AdStorageController,
    taskExecutorService: TaskExecutor
) :
    AbstractAdLoader(adAdapter, adUnit, adStorage, taskExecutorService) {
    override val type: AdSelectorProcessor.ProcessorType
        get() = AdSelectorProcessor.ProcessorType.COMMON

    override fun onAdDisplayed() {
        adStorage.createAndAddAdResult2(adAdapter)
        // Any null link in this chain skips the loaded notification; the result is stored either
        // way.
        adAdapter.requestContext?.selectionContext?.selectorControllerContext
            ?.dispatchAdLoaded(taskExecutorService)
    }

    override fun postProcess() {
        siriusLogger.debug("Post process - " + state + " for " + adAdapter.adapterName)
        when (state) {
            AdSelectorProcessor.LoadState.FAILED, AdSelectorProcessor.LoadState.TIMEOUT -> {
                adAdapter.telemetry.trackAdLoadFailed(
                    adAdapter,
                    loadError,
                    AdAdapterCallbackDispatcherParams.fromAdAdapter(adAdapter)
                )
                adAdapter.cancel()
            }

            AdSelectorProcessor.LoadState.LOADED ->
                adAdapter.telemetry.trackAdLoaded(adAdapter, AdAdapterCallbackDispatcherParams.fromAdAdapter(adAdapter))

            // ACTIVE remains only when the wait was interrupted; like STOPPED, the adapter is
            // cancelled without failure telemetry.
            AdSelectorProcessor.LoadState.STOPPED, AdSelectorProcessor.LoadState.ACTIVE -> adAdapter.cancel()

            // Listed so the when covers every value of the nullable state; loadAd has always set
            // it before calling here.
            null -> {}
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
        val adRequestContext =
            AdRequestContext(
                selectionContext = selectionContext,
                requestIndex = requestIndex,
                adUnit = this.adUnit,
            )
        // Gives the adapter the count of results already stored for it in adStorage.
        adAdapter.setLoadState(adStorage.countForAdapter(adAdapter))
        val adapterFilter = adAdapter.createRequestLoaderResult(adRequestContext)
        // A non-null result means the adapter is filtered out of this request.
        if (adapterFilter != null) {
            adAdapter.telemetry.onAdapterInitialized(adAdapter, adapterFilter)
            siriusLogger.debug(adAdapter.adapterName + " is filtered")
            // returning STOPPED here rather than FAILED so that failure metrics don't reported
            return AdSelectorProcessor.LoadState.STOPPED
        }

        // requestIndex counts from zero, so the first adapter requested records 1 and the third
        // records 3.
        ErrorReporter.addMetadata(
            "numberOfAdProvidersRequestedFor",
            requestIndex + 1,
            selectionContext.adType
        )
        ErrorReporter.addMetadata(
            "lastRequestedAdProviderFor",
            adAdapter.partnerName,
            selectionContext.adType
        )
        return AdSelectorProcessor.LoadState.ACTIVE
    }

    override fun performLoad(activity: Activity): AdSelectorProcessor.LoadState {
        // Reached only after prepareRequest returned ACTIVE, so filtered adapters never count as
        // requested.
        adAdapter.telemetry.trackAdRequested(adAdapter, null)
        return super.performLoad(activity)
    }
}
