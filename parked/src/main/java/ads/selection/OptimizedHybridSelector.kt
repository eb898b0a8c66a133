/*
 * Picks ads by running processors through the parent selector while holding back one loaded
 * header-bidding renderer as a fallback. A loaded COMMON processor, or a loaded HB_RENDERER from
 * google_ad_manager, is selected at once; the first other loaded HB_RENDERER is cached instead.
 * When handleProcessor receives an eligible processor, it compares the cached renderer's expected
 * revenue with the candidate's; if the cached one is at least as high, it is played and the
 * candidate is skipped. selectResults resets the per-pass state, plays the cache if storage ends
 * up with no ready results, and then clears the cache.
 */
package ads.selection

import android.app.Activity
import androidx.annotation.RestrictTo
import ads.adapter.AdAdapter
import ads.format.SiriusLogs
import app.bidding.rtb.MediationType
import app.bidding.rtb.NotificationType
import app.rtb.RtbBidderProvider
import ad.pipeline.AdProcessor
import ad.storage.AdResultState
import ad.storage.AdStorageController
import selection.SelectionRule
import context.SelectionContext
import context.SelectorControllerContext
import com.elvelin.inventory.navidad.core.common.TaskExecutor

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class OptimizedHybridSelector(
    hbLoaderAdStorage: AdStorageController,
    taskExecutorService: TaskExecutor?,
    selectorTimeoutSecs: Int,
    private val notificationHandler: MediationType,
) : AbstractSelector(hbLoaderAdStorage, null, taskExecutorService, selectorTimeoutSecs, RtbSelectorUtil(), notificationHandler) {

    override val mediationType = AdSelectors.OPTIMIZED_HYBRID_MEDIATION_01

    /**
     * Holds at most one loaded HB_RENDERER that is not from google_ad_manager. The first one to
     * load wins, and later ones are not cached.
     */
    private var cachedProcessor: AdProcessor? = null
    /**
     * Counts processor state changes other than STOPPED within a pass; the count is passed to
     * requestAd.
     */
    private var loadedCount = 0
    /**
     * Limits playCachedRenderer to a single play per selectResults call.
     */
    private var cachedPlayed = false

    /**
     * A missing revenue counts as 0.0 and a missing ecpm as 1.0. For example, revenue 0.5 with
     * ecpm 3.0 gives 1.5, and revenue 0.5 with no ecpm gives 0.5.
     */
    private fun AdAdapter.expectedRevenue(): Double {
        val revenueEstimate = revenue ?: 0.0
        val expectedEcpm = ecpm ?: 1.0
        return revenueEstimate * expectedEcpm
    }

    /**
     * A COMMON processor is always eligible, an HB_RENDERER only when its network is
     * google_ad_manager, and every other type never.
     */
    private fun isRendererEligible(processor: AdProcessor): Boolean =
        when (processor.type) {
            AdProcessor.ProcessorType.COMMON -> true
            AdProcessor.ProcessorType.HB_RENDERER -> processor.adapter.networkName == "google_ad_manager"
            else -> false
        }

    /**
     * Does nothing when no renderer has been cached or it has already been played in this selection.
     */
    private fun playCachedRenderer() {
        if (cachedPlayed) return
        val processor = cachedProcessor ?: return
        // The flag is set before notifying, so any later call in the same pass returns at once.
        cachedPlayed = true
        SiriusLogs.getLogger().debug("OHM: [${processor.adUnit.format.name}] - Precached Renderer Loaded - ${processor.adapter.adUnitId}")
        processor.notifySelected()
        val bidResponseData = processor.adapter.requestContext?.bidResponses.orEmpty()
        notificationHandler.notify(
            NotificationType.LOAD,
            bidResponseData,
            selectorName,
            adUnitId = processor.adapter.adUnitId
        )
    }

    /**
     * An HB_LOADER whose adapter is an RtbBidderProvider gets provider configs built from all
     * adapters and loads its ads. Any other processor only sets the expected revenue to its
     * adapter's revenue.
     */
    private fun runProcessor(processor: AdProcessor, adAdapters: List<AdAdapter>, activity: Activity) {
        if (processor.type == AdProcessor.ProcessorType.HB_LOADER && processor.adapter is RtbBidderProvider<*, *>) {
            val providerConfigs = buildProviderConfigs(adAdapters)
            processor.setProviderConfigs(providerConfigs)
            loadProcessorAds(activity, processor, adAdapters)
        } else {
            setExpectedRevenue(processor.adapter.revenue)
        }
    }

    /**
     * Returns true when the cached renderer's expected revenue is at least the candidate's; for
     * example, cached 2.0 against 1.5 gives true. It returns false when nothing is cached.
     */
    private fun isBetterThanCached(processor: AdProcessor): Boolean {
        val cachedRevenue = cachedProcessor?.adapter?.expectedRevenue() ?: return false
        val processorRevenue = processor.adapter.expectedRevenue()
        val betterCandidate = cachedRevenue >= processorRevenue
        SiriusLogs.getLogger().debug(
            "OHM: [${cachedProcessor?.adUnit?.format?.name}] - Cached Renderer = ${cachedProcessor?.adapter?.adUnitId}, RTP = ${cachedProcessor?.adapter?.revenue}, AF_rtp = ${cachedProcessor?.adapter?.ecpm}; SDK = ${processor.adapter.adUnitId}, ECPM = ${processor.adapter.revenue},AF_ecpm = ${processor.adapter.ecpm} ---> $cachedRevenue (RTP) >= $processorRevenue (ECPM) -> $betterCandidate"
        )
        return betterCandidate
    }

    override fun selectResults(
        processors: List<AdProcessor>,
        adAdapters: List<AdAdapter>,
        activity: Activity,
        selectionContext: SelectionContext,
        selectorControllerContext: SelectorControllerContext,
        stopConditions: List<SelectionRule>
    ): List<SelectionRule> {
        // Per-pass counters and the played flag are reset before the parent runs, while the cache
        // is cleared at the end instead.
        setExpectedRevenue(0.0)
        loadedCount = 0
        cachedPlayed = false
        val result = super.selectResults(
            processors,
            adAdapters,
            activity,
            selectionContext,
            selectorControllerContext,
            stopConditions
        )
        // The cache is played only when storage reports exactly zero READY results. A null
        // adStorage makes the comparison false, so nothing is played.
        if (result.isEmpty() || cachedProcessor != null) {
            if (adStorage?.countResultsInState(AdResultState.READY) == 0) {
                // play cached processor
                playCachedRenderer()
            }
        }
        // The cache is cleared on every return, so a renderer cached in one pass never carries
        // into the next.
        cachedProcessor = null
        return result
    }

    override fun handleProcessor(
        processor: AdProcessor,
        adAdapters: List<AdAdapter>,
        selectionContext: SelectionContext,
        selectorControllerContext: SelectorControllerContext,
        activity: Activity,
        fallbackProcessor: AdProcessor?,
    ) {
        // If the cached renderer earns at least as much, it is played and this processor is
        // neither loaded nor requested.
        if (isRendererEligible(processor) && isBetterThanCached(processor)) {
            playCachedRenderer()
            return
        }

        runProcessor(processor, adAdapters, activity)

        // The loadedCount passed here does not yet include this processor's own state change.
        val result = processor.requestAd(
            selectionContext,
            selectorControllerContext,
            activity,
            loadedCount,
            buildRequestParams(selectorControllerContext, processor),
            null,
            null,
            null,
        )

        onProcessorStateChanged(processor, result, fallbackProcessor)
    }

    override fun onProcessorStateChanged(
        processor: AdProcessor,
        processorState: AdProcessor.ProcessState,
        fallbackProcessor: AdProcessor?
    ) {
        // Every state except STOPPED counts toward loadedCount, including states other than
        // LOADED.
        if (processorState != AdProcessor.ProcessState.STOPPED) {
            loadedCount++
        }
        if (processorState != AdProcessor.ProcessState.LOADED) return
        when (processor.type) {
            AdProcessor.ProcessorType.COMMON -> processor.notifySelected()
            // A google_ad_manager renderer is selected immediately. Any other renderer is never
            // selected here; it is cached only if the cache is empty.
            AdProcessor.ProcessorType.HB_RENDERER -> {
                if (processor.adapter.networkName == "google_ad_manager") {
                    processor.notifySelected()
                    return
                } else if (cachedProcessor == null) {
                    SiriusLogs.getLogger().debug("OHM: [${processor.adUnit.format.name}] - Caching ${processor.adapter.adUnitId}")
                    cachedProcessor = processor
                }
            }

            else -> {}
        }
    }
}
