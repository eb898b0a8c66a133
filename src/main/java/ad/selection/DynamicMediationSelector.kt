/*
 * Runs one iteration of dynamic mediation over the processors handed to it, reusing the hybrid
 * base iteration. For each processor, runProcessor first prepares RTB candidates and tokens for HB
 * loaders, or else records the adapter score. While a processor is held as pre-cached, it skips
 * loading any non-tail processor. onProcessorStateChanged then routes each load result by
 * processor type: a loaded tail mediation displays and discards the held processor, a tail failure
 * releases it, and common or HB renderer loads may become the held one. Whatever is still held
 * when the iteration ends is notified and cleared.
 */
package ad.selection

import ad.adapter.AdAdapter
import android.app.Activity
import adformat.getSiriusLogger
import ads.selection.SelectionContext
import ads.selection.SelectorControllerContext
import ads.selection2.AdSelectorProcessor
import ads.selection2.AdSelectorProcessor.LoadState
import ads.selection2.AdSelectorProcessor.ProcessorType
import app.ads.storage.AdStorageController
import app.loadpolicy.Condition2
import app.rtb.RtbBiddingSource
import app.rtb.notification.NotificationSender
import app.rtb.notification.NotificationReason
import com.elvelin.inventory.navidad.core.common.TaskExecutor

/**
 * Selector for [MediationType.DYNAMIC_MEDIATION_01]. It keeps at most one loaded processor
 * as pre-cached and notifies its load once no later processor replaces it.
 * */
internal class DynamicMediationSelector(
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

    override val selectorType = MediationType.DYNAMIC_MEDIATION_01
    private val notificationHandler = notificationHandler
    /**
     * Request index passed to loadAd. It counts the results in the current iteration that were not
     * STOPPED.
     */
    private var processedCount: Int = 0
    /**
     * The one loaded processor whose load notification is delayed. It is shared by runProcessor,
     * the state handlers and the end of iterateProcessors2.
     */
    private var preCachedProcessor: AdSelectorProcessor? = null

    @Throws(InterruptedException::class)
    override fun iterateProcessors2(
        processors: List<AdSelectorProcessor>,
        adAdapters: List<AdAdapter>,
        activity: Activity,
        selectionContext: SelectionContext,
        selectorControllerContext: SelectorControllerContext,
        stopConditions: List<Condition2>
    ): List<Condition2> {
        // Reset so each iteration's request indexes start at 0.
        processedCount = 0
        val stopCondition =
            super.iterateProcessors2(
                processors = processors,
                adAdapters = adAdapters,
                activity = activity,
                selectionContext = selectionContext,
                selectorControllerContext = selectorControllerContext,
                stopConditions = stopConditions
            )
        // notifyPreCachedLoad returns at once when nothing is held, so an empty stop list with no
        // pre-cached processor sends nothing.
        if (stopCondition.isEmpty() || preCachedProcessor != null) {
            notifyPreCachedLoad()
        }
        // Always cleared before returning, so a held processor never carries into the next
        // iteration.
        preCachedProcessor = null
        return stopCondition
    }


    @Throws(InterruptedException::class)
    override fun runProcessor(
        processor: AdSelectorProcessor,
        adAdapters: List<AdAdapter>,
        selectionContext: SelectionContext,
        selectorControllerContext: SelectorControllerContext,
        activity: Activity,
        preCached: AdSelectorProcessor?
    ) {
        // HB loaders backed by an RtbBiddingSource get the deduplicated RTB configs as candidates
        // before their tokens are preloaded. Every other processor sets lastScore directly to its
        // adapter's score, without comparing it to the current value.
        if (processor.type == ProcessorType.HB_LOADER && processor.adAdapter is RtbBiddingSource) {
            processor.setCandidates(collectUniqueAdUnits(adAdapters))
            preloadHbTokensWithTimeout(activity, processor, adAdapters)
        } else {
            lastScore = processor.adAdapter.score
        }
        // Tail mediation is still loaded while a processor is held, which lets a tail result
        // replace or release it.
        if (preCachedProcessor != null && processor.type.isNotTailMediation()) {
            getSiriusLogger()
                .debug("Processor ${processor.adAdapter.adapterName} load skipped because we have one pre cached")
            return
        }
        // The positional preCachedProcessor argument is the currently held processor, which may be
        // null.
        val processorState = processor.loadAd(
            selectionContext = selectionContext,
            selectorControllerContext = selectorControllerContext,
            activity = activity,
            requestIndex = processedCount,
            rtbImpressionExtension = collectRtbTokens(selectorControllerContext, processor),
            preCachedProcessor,
            null,
            null
        )
        onProcessorStateChanged(processor, processorState, preCached)
    }

    override fun onProcessorStateChanged(
        processor: AdSelectorProcessor,
        processorState: LoadState,
        preCached: AdSelectorProcessor?
    ) {
        // Filtered (STOPPED) results do not advance the request index.
        if (processorState != LoadState.STOPPED) {
            processedCount++
        }
        when (processor.type) {
            ProcessorType.TAIL_MEDIATION -> {
                onTailMediationStateChanged(processorState, processor)
            }

            ProcessorType.COMMON,
            ProcessorType.HB_RENDERER -> {
                onCommonProcessorLoaded(processorState, processor, preCached)
            }

            // HB loader results are only logged, and any other type is logged as unsupported.
            ProcessorType.HB_LOADER -> {
                getSiriusLogger().debug("Processor hb load")
            }

            else -> {
                getSiriusLogger().debug("Unsupported processor type: ${processor.type}!")
            }
        }
    }

    /**
     * Checks if the [processorState] is [LoadState.LOADED],
     * raises [BaseHybridMediation01AdSelector.lastScore] if needed,
     * then if processor's [AdSelectorProcessor.adAdapter] is loaded.
     * If so, [AdSelectorProcessor.onAdDisplayed] is called, otherwise [preCachedProcessor] is set
     * and, when it is the given non-tail [preCached] processor, its load is notified right away.
     * */
    private fun onCommonProcessorLoaded(
        processorState: LoadState,
        processor: AdSelectorProcessor,
        preCached: AdSelectorProcessor?
    ) {
        if (processorState != LoadState.LOADED) {
            return
        }
        updateHighestScore(processor)

        // An adapter that is already loaded is displayed at once and never held.
        if (processor.adAdapter.isLoaded) {
            processor.onAdDisplayed()
        } else {
            preCachedProcessor = processor
            // Notified immediately only when the caller's preCached is this very processor. A null
            // preCached passes the tail check but can never equal processor.
            if (preCached?.type.isNotTailMediation() && preCached == processor) {
                notifyPreCachedLoad()
                preCachedProcessor = null
            }
        }
    }

    /**
     * If the [processorState] is [LoadState.LOADED],
     * raises [lastScore] if needed, calls [AdSelectorProcessor.onAdDisplayed]
     * and cleans up [preCachedProcessor];
     * otherwise (excluding [LoadState.STOPPED])
     * notifies the load of [preCachedProcessor] and clears it.
     * */
    private fun onTailMediationStateChanged(
        processorState: LoadState,
        processor: AdSelectorProcessor
    ) {
        when (processorState) {
            LoadState.LOADED -> {
                updateHighestScore(processor)
                processor.onAdDisplayed()
                // A tail mediation win discards the held processor without notifying its load.
                preCachedProcessor?.cleanUp()
                preCachedProcessor = null
            }

            LoadState.STOPPED -> {
                getSiriusLogger().debug("Processor filtered")
            }

            // ACTIVE is treated like a failure here, so the held processor is used.
            LoadState.FAILED, LoadState.TIMEOUT, LoadState.ACTIVE -> {
                notifyPreCachedLoad()
                preCachedProcessor = null
                getSiriusLogger().debug("Processor pre cache used")
            }
        }
    }

    /**
     * A null receiver counts as not tail mediation.
     */
    private fun ProcessorType?.isNotTailMediation(): Boolean =
        this != ProcessorType.TAIL_MEDIATION

    /**
     * The held processor gets onAdDisplayed before the LOAD notification. This function does not
     * clear preCachedProcessor, so every caller clears it afterwards.
     */
    private fun notifyPreCachedLoad() {
        val processor = preCachedProcessor ?: return

        processor.onAdDisplayed()
        // A missing request context yields an empty RTB context list rather than skipping the
        // notification.
        val rtbAdContexts = processor.adAdapter.requestContext?.rtbContexts ?: emptyList()
        notificationHandler.invokeNotification(
            NotificationReason.LOAD,
            rtbAdContexts,
            this.name2,
            rendererId = processor.adAdapter.adapterName
        )
    }

    private fun updateHighestScore(processor: AdSelectorProcessor) {
        // Null scores count as 0.0. For example, lastScore 1.5 and score 2.0 gives 2.0, while a
        // null score against a null lastScore leaves lastScore unchanged.
        val score = processor.adAdapter.score ?: 0.0
        if (score > (lastScore ?: 0.0)) {
            lastScore = score
        }
    }
}
