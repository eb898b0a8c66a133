/*
 * Runs hybrid mediation on top of BaseHybridMediation01AdSelector with only a main storage and no
 * pre-loader storage. The base iteration calls runProcessor for each processor. A loaded HB
 * renderer from a partner other than google_ad_manager is cached instead of shown, while COMMON
 * processors and ad manager renderers are displayed as soon as they load. Before a COMMON
 * processor or ad manager renderer is loaded, the cached renderer is compared with it by score
 * times firstScore, and the cached one is shown instead when it is at least as good. After each
 * iteration, the cached renderer is shown when storage has no READY results, and the cache state
 * is then reset.
 */
package ad.selection

import ad.adapter.AdAdapter
import adformat.siriusLogger
import android.app.Activity
import app.ads.storage.AdResultState
import app.ads.storage.AdStorageController
import app.loadpolicy.Condition2
import app.rtb.RtbBiddingSource
import app.rtb.notification.NotificationReason
import app.rtb.notification.NotificationSender
import ads.selection.SelectionContext
import ads.selection.SelectorControllerContext
import ads.selection2.AdSelectorProcessor
import ads.selection2.AdSelectorProcessor.LoadState
import ads.selection2.AdSelectorProcessor.ProcessorType
import com.elvelin.inventory.navidad.core.common.TaskExecutor

internal class OptimizedHybridMediationSelector(
    hbLoaderAdStorage: AdStorageController,
    taskExecutorService: TaskExecutor?,
    selectorTimeoutSecs: Int,
    notificationHandler: NotificationSender
) : BaseHybridMediation01AdSelector(
    hbLoaderAdStorage = hbLoaderAdStorage,
    preHbLoaderAdStorage = null,
    taskExecutorService = taskExecutorService,
    selectorTimeoutSecs = selectorTimeoutSecs,
    rtbSelectorUtil = RtbTokenGenerator(),
    notificationHandler = notificationHandler
) {

    /**
     * Passed as requestIndex to each loadAd. It is reset per iteration and incremented once for
     * each processor state other than STOPPED.
     */
    private var processorCount2 = 0

    private val notificationHandler = notificationHandler

    override val selectorType = MediationType.OPTIMIZED_HYBRID_MEDIATION_01

    /**
     * Holds the first loaded HB renderer from a partner other than google_ad_manager in the
     * current iteration. It is cleared at the end of iterateProcessors2.
     */
    private var cachedProcessor: AdSelectorProcessor? = null

    /**
     * Makes sure the cached renderer is displayed at most once per iteration.
     */
    private var cachedDisplayed = false

    override fun iterateProcessors2(
        processors: List<AdSelectorProcessor>,
        adAdapters: List<AdAdapter>,
        activity: Activity,
        selectionContext: SelectionContext,
        selectorControllerContext: SelectorControllerContext,
        stopConditions: List<Condition2>
    ): List<Condition2> {
        // Both counters are reset before the base iteration so that scores and request indexes
        // start fresh in each call.
        lastScore = 0.0
        processorCount2 = 0

        val conditions = super.iterateProcessors2(
            processors = processors,
            adAdapters = adAdapters,
            activity = activity,
            selectionContext = selectionContext,
            selectorControllerContext = selectorControllerContext,
            stopConditions = stopConditions
        )

        // When a renderer is cached, this fallback applies even if stop conditions were reached.
        // If storage is null, the comparison with 0 is false and nothing is shown.
        if (conditions.isEmpty() || cachedProcessor != null) {
            // There is NO rendered ads - use cached one
            if (storage?.countByState(AdResultState.READY) == 0) {
                loadCachedRenderer()
            }
        }

        // Cleared on every return so a cached renderer never carries over into the next call.
        cachedProcessor = null
        cachedDisplayed = false
        return conditions
    }

    override fun runProcessor(
        processor: AdSelectorProcessor,
        adAdapters: List<AdAdapter>,
        selectionContext: SelectionContext,
        selectorControllerContext: SelectorControllerContext,
        activity: Activity,
        board: AdSelectorProcessor?
    ) {
        // isCachedBetter is evaluated only for COMMON processors and ad manager renderers. When it
        // is true, the processor is not loaded, onProcessorStateChanged is not called and
        // processorCount2 does not advance.
        if (isCommonOrAdManagerRenderer(processor) && isCachedBetter(processor)) {
            loadCachedRenderer()
            return
        }

        prepareProcessor(
            processor = processor,
            adapters = adAdapters,
            activity = activity
        )

        // Precached processor, floor price and score adjustment factor are all passed as null.
        // Only the request index and the RTB tokens vary between calls.
        val processorState = processor.loadAd(
            selectionContext, selectorControllerContext, activity,
            requestIndex = processorCount2,
            rtbImpressionExtension = collectRtbTokens(
                selectorControllerContext = selectorControllerContext,
                processor = processor
            ),
            preCachedProcessor = null,
            floorPrice = null,
            scoreAdjustmentFactor = null
        )
        onProcessorStateChanged(processor, processorState, board)
    }

    private fun prepareProcessor(
        processor: AdSelectorProcessor,
        adapters: List<AdAdapter>,
        activity: Activity
    ) {
        // An RTB HB loader gets the unique ad units of all adapters as candidates and has its
        // tokens preloaded. Any other processor instead sets lastScore to its adapter's score.
        if (processor.type == ProcessorType.HB_LOADER && processor.adAdapter is RtbBiddingSource) {
            processor.setCandidates(collectUniqueAdUnits(adapters))
            preloadHbTokensWithTimeout(
                activity = activity,
                processor = processor,
                adAdapters = adapters
            )
        } else {
            this.lastScore = processor.adAdapter.score
        }
    }

    /**
     * A missing score counts as 0 and a missing firstScore as 1. For example, score 2.0 with
     * firstScore 0.5 gives 1.0, and a null score gives 0.0.
     */
    private fun calculateRevenue(adapter: AdAdapter): Double {
        val score = adapter.score ?: 0.0
        val firstScore = adapter.firstScore ?: 1.0
        return score * firstScore
    }

    private fun isCommonOrAdManagerRenderer(processor: AdSelectorProcessor) =
        when (processor.type) {
            ProcessorType.COMMON -> true
            ProcessorType.HB_RENDERER -> {
                processor.adAdapter.partnerName == "google_ad_manager"
            }
            else -> false
        }

    /**
     * Returns false with no cached renderer. Ties favour the cached renderer: 1.0 against 1.0
     * returns true.
     */
    private fun isCachedBetter(processor: AdSelectorProcessor): Boolean {
        val ca = cachedProcessor?.adAdapter ?: return false
        val cacheRtpAdOne = calculateRevenue(ca)
        val current = calculateRevenue(processor.adAdapter)
        siriusLogger.debug("OHM: [${cachedProcessor?.adUnit?.adType?.name}] - Cached Renderer = ${ca.adapterName}, " +
                "RTP = ${ca.score}, AF_rtp = ${ca.firstScore}; " +
                "SDK = ${processor.adAdapter.adapterName}, ECPM = ${processor.adAdapter.score}," +
                "AF_ecpm = ${processor.adAdapter.firstScore} ---> " +
                "$cacheRtpAdOne (RTP) >= $current (ECPM) -> ${cacheRtpAdOne >= current}")
        return cacheRtpAdOne >= current
    }

    private fun loadCachedRenderer() {
        // Does nothing when no renderer is cached or it was already shown. Otherwise it is
        // displayed and a LOAD notification is sent, with an empty list if there are no rtb contexts.
        val cached = cachedProcessor ?: return
        if (cachedDisplayed) return
        cachedDisplayed = true

        siriusLogger.debug("OHM: [${cached.adUnit.adType.name}] - Precached Renderer Loaded - "
                + cached.adAdapter.adapterName)
        cached.onAdDisplayed()

        notificationHandler.invokeNotification(
            notificationReason = NotificationReason.LOAD,
            rtbContexts = cached.adAdapter.requestContext?.rtbContexts ?: emptyList(),
            selectorId = name2,
            rendererId = cached.adAdapter.adapterName
        )
    }

    override fun onProcessorStateChanged(
        processor: AdSelectorProcessor,
        processorState: LoadState,
        board: AdSelectorProcessor?
    ) {
        // Every state except STOPPED advances the request index, but only LOADED goes on to
        // display or caching.
        if (processorState != LoadState.STOPPED) { processorCount2++ }
        if (processorState != LoadState.LOADED) { return }

        when (processor.type) {
            ProcessorType.HB_RENDERER -> {
                // An ad manager renderer is displayed at once. Any other HB renderer is cached
                // only when the cache is empty, so the first one wins and later loaded ones are
                // neither cached nor displayed here.
                if (processor.adAdapter.partnerName == "google_ad_manager") {
                    processor.onAdDisplayed()
                } else if (cachedProcessor == null) {
                    siriusLogger.debug("OHM: [${processor.adUnit.adType.name}] - Caching ${processor.adAdapter.adapterName}")
                    cachedProcessor = processor
                }
            }
            ProcessorType.COMMON -> {
                processor.onAdDisplayed()
            }
            else -> {}
        }
    }

}
