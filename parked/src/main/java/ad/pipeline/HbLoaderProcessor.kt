/*
 * Loads a header-bidding ad: prepareRequest puts earlier RTB bids from this adapter's network and
 * the floor price into the request context, and the base loadAd waits for the adapter. Bids come
 * from two storages, the optional pre-loader storage and hbLoaderAdStorage. A LOADED adapter is
 * added to hbLoaderAdStorage so later requests can see it. postProcess reports failure, reports
 * bid metadata on success, and releases the adapter when it did not load.
 */
package ad.pipeline

import ad.model.AdUnit2
import ad.selector.SelectionContext
import ad.selector.SelectorControllerContext
import ad.storage.AdStorageController
import ads.adapter.AdAdapter
import ads.format.SiriusLogs
import ads.selection.AdRequestContext
import app.bidding.rtb.BidResponseData
import app.rtb.RtbAdAdapter
import app.service.Analytics
import android.app.Activity
import androidx.annotation.RestrictTo
import com.elvelin.inventory.navidad.core.common.TaskExecutor

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class HbLoaderProcessor(
    adAdapter: AdAdapter,
    adUnit: AdUnit2,
    adStorage: AdStorageController,
    private final val hbLoaderAdStorage: AdStorageController,
    private final val preHbLoaderAdStorage: AdStorageController?,
    taskExecutorService: TaskExecutor
) : BaseAdProcessor(adAdapter, adUnit, adStorage, taskExecutorService) {
    final override val type: AdProcessor.ProcessorType = AdProcessor.ProcessorType.HB_LOADER

    /**
     * Keeps only results whose adapter is an RtbAdAdapter on the same network as adAdapter and
     * takes its bid config; null configs are dropped, and a null storage gives null rather than an
     * empty list.
     */
    private fun collectRtbBids(adAdapter: AdAdapter, bidStorage: AdStorageController?): List<BidResponseData>? {
        val res = bidStorage?.retrieveAdResults2(null)
        return res?.mapNotNull {
            val bid = it.adAdapter
            if (adAdapter.networkName == bid.networkName && bid is RtbAdAdapter)
                bid.config
            else
                null
        }
    }

    /**
     * Joins both lists when both exist, else returns whichever is non-null; with 2 matching bids
     * in the pre-loader storage and 1 in hbLoaderAdStorage the request gets 3, and when neither
     * storage yields a list it gets null.
     */
    private fun collectAllRtbBids(): List<BidResponseData>? {
        val res1 = collectRtbBids(adapter, preHbLoaderAdStorage)
        val res2 = collectRtbBids(adapter, hbLoaderAdStorage)
        return if (res1 != null && res2 != null)
            res1 + res2
        else
            res1 ?: res2
    }

    /**
     * Only an RtbAdAdapter with a bid config yields metadata; the revenue partner is logged as the
     * text null when the metadata lacks it.
     */
    private fun getBidExtras(adAdapter: AdAdapter): Map<String, String>? {
        if (adAdapter is RtbAdAdapter) {
            val bidData = adAdapter.config ?: return null
            val metadata = bidData.metadata
            Analytics.logEvent("lastLoadedAdBidderFor", metadata["revenuePartner"] ?: "null", adUnit.id)
            return metadata
        }
        return null
    }

    override fun postProcess() {
        SiriusLogs.logger.debug("Post process - $state for ${adapter.adUnitId}")
        when (state) {
            AdProcessor.ProcessState.FAILED, AdProcessor.ProcessState.TIMEOUT -> {
                adapter.notifySelected().onAdRequestFailed(adapter, loadError)
                adapter.cleanup()
            }
            AdProcessor.ProcessState.LOADED -> {
                // Storing the loaded adapter makes its bid visible to collectAllRtbBids and to the
                // priority count of later requests.
                hbLoaderAdStorage.createAndAddAdResult2(adapter)
                adapter.notifySelected().onAdRequestMetadata(
                    adapter,
                    getBidExtras(adapter)
                )
            }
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
            collectAllRtbBids(),
            true,
            floorPrice = floorPrice
        )
        reqContext.setRtbImpressionExtension(rtbImpressionExtension)
        // Priority comes from hbLoaderAdStorage, not from the main storage that CommonProcessor
        // counts in.
        adapter.priority = hbLoaderAdStorage.countResultsForAdapter(adapter)
        val adaptFilter = adapter.createLinkedAdapter(reqContext)
        // A non-null linked adapter means the request is filtered: onAdAuctionResult reports it
        // and the processor returns STOPPED without loading.
        if (adaptFilter != null) {
            adapter.notifySelected().onAdAuctionResult(adapter, adaptFilter)
            SiriusLogs.logger.debug("${adapter.adUnitId} is filtered")
            return AdProcessor.ProcessState.STOPPED
        }
        Analytics.logEvent("numberOfAdProvidersRequestedFor", requestIndex + 1, selectionContext.selectionId)
        Analytics.logEvent("lastRequestedAdProviderFor", adapter.networkName, selectionContext.selectionId)
        return AdProcessor.ProcessState.ACTIVE
    }

    override fun loadAd(activity: Activity): AdProcessor.ProcessState {
        adapter.notifySelected().onAdRequested(adapter)
        return super.loadAd(activity)
    }
}
