/*
 * Pre-loads a bidding adapter through AbstractAdLoader's blocking load, with a plain request that
 * carries only the impression extension. A successful load is stored in preHbLoaderAdStorage.
 * HbLoaderAdLoader reads the storage passed to it under that name to collect winning bids for the
 * same partner.
 */
package ads.selection2

import android.app.Activity
import ad.adapter.AdAdapter
import ad.selection.AdRequestContext
import ads.mediation.AdUnit2
import ads.runtime.ErrorReporter
import ads.selection.SelectionContext
import ads.selection.SelectorControllerContext
import adformat.siriusLogger
import app.ads.storage.AdStorageController
import com.elvelin.inventory.navidad.core.common.TaskExecutor

class HbPreLoaderAdLoader(
    adAdapter: AdAdapter,
    adUnit: AdUnit2,
    adStorage: AdStorageController,
    private val preHbLoaderAdStorage: AdStorageController?,
    taskExecutorService: TaskExecutor
) :
    AbstractAdLoader(adAdapter, adUnit, adStorage, taskExecutorService) {
    override val type: AdSelectorProcessor.ProcessorType
        get() = AdSelectorProcessor.ProcessorType.HB_PRE_LOADER

    override fun postProcess() {
        siriusLogger.debug("Post process - " + state + " for " + adAdapter.adapterName)
        when (state) {
            AdSelectorProcessor.LoadState.FAILED, AdSelectorProcessor.LoadState.TIMEOUT -> {
                adAdapter.telemetry
                    .onAdapterLoadFailed(adAdapter, loadError)
                adAdapter.cancel()
            }

            AdSelectorProcessor.LoadState.LOADED -> {
                // With no pre-loader storage, the loaded adapter is kept nowhere here, and only
                // telemetry records the success.
                if (null != preHbLoaderAdStorage) {
                    preHbLoaderAdStorage.createAndAddAdResult2(adAdapter)
                }
                // Sends an empty extras map, where HbLoaderAdLoader sends the winning bid's pixel
                // parameters.
                adAdapter.telemetry.onAdapterEvent(adAdapter, emptyMap())
            }

            // ACTIVE here follows an interrupted wait; both it and STOPPED cancel the adapter
            // without failure telemetry.
            AdSelectorProcessor.LoadState.STOPPED, AdSelectorProcessor.LoadState.ACTIVE -> adAdapter.cancel()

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
        // Unlike the other loaders, no setLoadState call is made before the adapter is asked for a
        // filter result.
        val adRequestContext =
            AdRequestContext(
                selectionContext = selectionContext,
                requestIndex = requestIndex,
                adUnit = this.adUnit,
            )
        adRequestContext.publisherData = rtbImpressionExtension
        val adapterFilter =
            adAdapter.createRequestLoaderResult(adRequestContext)
        // Non-null means filtered: STOPPED skips performLoad, and postProcess cancels the adapter.
        if (adapterFilter != null) {
            adAdapter.telemetry.onAdapterStarted(adAdapter, adapterFilter)
            siriusLogger.debug(adAdapter.adapterName + " is filtered")
            return AdSelectorProcessor.LoadState.STOPPED
        }

        // requestIndex is zero-based, so request 0 records a count of 1.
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
        // Runs only after prepareRequest returned ACTIVE, immediately before the shared load.
        adAdapter.telemetry.onAdapterDestroyed(adAdapter)
        return super.performLoad(activity)
    }
}
