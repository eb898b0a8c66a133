/*
 * Runs one hybrid mediation ad selection: selectAd reports a start event, runs runSelectionLoop,
 * then reports how the selection finished. Each loop pass builds a fresh SelectionContext with a
 * rising iteration number and hands the processors to iterateProcessors2. That method prepares
 * every processor, then runs them in order, checking the stop conditions before each one.
 * Header-bidding loaders first fetch RTB tokens into the shared tokens map, and later loads read
 * them through collectRtbTokens. Once a stop condition is met, winning bids still held in both
 * bidding storages are reported as misses and the storages' results for the selection are expired.
 */
package ad.selection

import ad.adapter.AdAdapter
import adformat.siriusLogger
import android.app.Activity
import app.ads.storage.AdStorageController
import app.ads.storage.AdUnitResult
import app.ads2.AppService
import app.loadpolicy.Condition2
import app.loadpolicy.ForceStart
import app.rtb.RtbBiddingSource
import app.rtb.notification.BidData
import app.rtb.notification.NotificationReason
import app.rtb.notification.NotificationSender
import ads.selection.SelectionContext
import ads.selection.SelectorControllerContext
import ads.selection2.AdSelectorProcessor
import com.elvelin.inventory.navidad.core.common.FinishReason
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.seconds

/**
 * Both storages are nullable, and every use skips a missing one, so the selector runs with either,
 * both or neither bidding storage.
 */
internal open class BaseHybridMediation01AdSelector(
    private val hbLoaderAdStorage: AdStorageController?,
    private val preHbLoaderAdStorage: AdStorageController?,
    taskExecutorService: TaskExecutor?,
    selectorTimeoutSecs: Int,
    private val rtbSelectorUtil: RtbTokenGenerator,
    private val notificationHandler: NotificationSender
) : AbstractAdSelector(taskExecutorService, selectorTimeoutSecs) {

    /**
     * Counts loads in the current pass that did not end STOPPED. It is reset to 0 at the start of
     * each pass and passed to loadAd as the load index.
     */
    private var processorCount = 0

    /**
     * Score of the most recent non-bidding processor that ran. It is reset to 0.0 each pass and
     * sent as the clearing price in the miss notification.
     */
    protected var lastScore: Double? = null

    /**
     * One budget bounds the whole preparation loop and another bounds each token fetch.
     */
    val timeoutMillis2 = 5.seconds
    /**
     * RTB tokens keyed by adapter name, shared by all processors within a pass. They are cleared
     * only when a pass runs through every processor; a stop before that leaves them in place.
     */
    val tokens = mutableMapOf<String, Any>()

    override val selectorType: MediationType = MediationType.HYBRID_MEDIATION_01

    /**
     * Only HB_RENDERER processors send a LOAD notification. If the adapter has no request context,
     * an empty RTB context list is sent.
     */
    private fun reportRendererLoad(processor: AdSelectorProcessor?) {
        processor?.let {
            if (it.type == AdSelectorProcessor.ProcessorType.HB_RENDERER) {
                notificationHandler.invokeNotification(
                    rtbContexts = it.adAdapter.requestContext?.rtbContexts ?: emptyList(),
                    notificationReason = NotificationReason.LOAD,
                    selectorId = name2,
                    rendererId = it.adAdapter.adapterName
                )
            }
        }
    }

    /**
     * Gathers results from the pre-loader storage first and then the loader storage. It keeps the
     * winning bid data of RtbBiddingSource adapters and sends it all in one MISS notification
     * priced at lastScore. The notification is sent even when the list is empty.
     */
    private fun reportMisses() {
        sequenceOf(preHbLoaderAdStorage, hbLoaderAdStorage)
            .mapNotNull { getStoredAds(it) }
            .flatten()
            .mapNotNull { bid -> extractAdData(bid) }
            .toList()
            .let { misses ->
                notificationHandler.invokeNotification(
                    rtbContexts = misses,
                    notificationReason = NotificationReason.MISS,
                    selectorId = name2,
                    clearingPrice = lastScore,
                    rendererId = null
                )
            }
    }

    /**
     * A null storage yields null, which mapNotNull in reportMisses drops.
     */
    private fun getStoredAds(storage: AdStorageController?): List<AdUnitResult>? {
        return storage?.retrieveAdResults2(null)
    }

    /**
     * Adapters that are not RtbBiddingSource, or that have no winning context, give null and are
     * left out of the misses.
     */
    private fun extractAdData(result: AdUnitResult): BidData? {
        return (result.adAdapter as? RtbBiddingSource)?.winningContext
    }


    /**
     * Blocks the calling thread while prepareLoad runs on each processor in order, with its list
     * index. The whole loop shares one 5-second budget. runCatching swallows both the timeout and
     * any thrown exception, so later processors stay unprepared and selection still goes on.
     */
    private fun preLoadProcessors(
        adSelectorProcessors: List<AdSelectorProcessor>,
        activity: Activity,
        selectionContext: SelectionContext
    ) {
        siriusLogger.debug("Pre load all processors")
        runBlocking {
            runCatching {
                withTimeout(timeoutMillis2) {
                    adSelectorProcessors.forEachIndexed { i, processor ->
                        processor.prepareLoad(
                            selectionContext,
                            selectionContext.selectorControllerContext,
                            activity,
                            i
                        )
                    }
                }
            }
        }
        siriusLogger.debug("Pre load all processors done")
    }

    /**
     * A renderer, or a loader whose adapter does not bid, returns false and takes the non-bidding
     * path in runProcessor.
     */
    private fun isHbLoaderOrPreLoader(adSelectorProcessor: AdSelectorProcessor): Boolean {
        return adSelectorProcessor.adAdapter is RtbBiddingSource &&
                (adSelectorProcessor.type == AdSelectorProcessor.ProcessorType.HB_LOADER ||
                        adSelectorProcessor.type == AdSelectorProcessor.ProcessorType.HB_PRE_LOADER)
    }


    /**
     * The duration comes from elapsedMillis, which depends on startTime having been set in
     * reportSelectorStarted.
     */
    private fun reportSelectorFinished(
        notificationService: AppService,
        params: SelectorControllerContext,
        finishReason: FinishReason,
    ) {
        notificationService.lifecycleTelemetry.emit(
            createLifecycleEvent(
                eventId = "int-selector-finished",
                adUnit = params.adUnit,
                adSelectionId = params.selectionId,
                adSelectorId = name2,
                durationMillis = elapsedMillis,
                finishReason = finishReason.reason,
            )
        )
    }

    /**
     * The reason is always NO_ADAPTERS, because this runs only when the processor list is null or
     * empty.
     */
    private fun reportStartFailed(
        notificationService: AppService,
        params: SelectorControllerContext,
    ) {
        notificationService.lifecycleTelemetry.emit(
            createLifecycleEvent(
                eventId = "int-selector-start-failed",
                adUnit = params.adUnit,
                adSelectionId = params.selectionId,
                adSelectorId = name2,
                failReason = FinishReason.NO_ADAPTERS.reason,
            )
        )
    }

    private fun reportSelectorStarted(
        notificationService: AppService,
        params: SelectorControllerContext,
    ) {
        // Set before the event is emitted so that reportSelectorFinished measures from the start
        // of selection.
        startTime = System.currentTimeMillis()
        notificationService.lifecycleTelemetry.emit(
            createLifecycleEvent(
                eventId = "int-selector-started",
                adUnit = params.adUnit,
                adSelectionId = params.selectionId,
                adSelectorId = name2,
            )
        )
    }

    /**
     * Enabled is checked first. An enabled ForceStart gives FINISHED_FILL, a disabled ForceStart
     * gives FINISHED_INTERRUPTED, and any other disabled condition gives FINISHED_NO_FILL.
     */
    private fun toSelectorResult(
        condition: Condition2,
    ) =
        if (condition.isEnabled()) {
            FinishReason.FINISHED_FILL
        } else if (condition is ForceStart) {
            FinishReason.FINISHED_INTERRUPTED
        } else {
            FinishReason.FINISHED_NO_FILL
        }

    private fun evictStoredAds(params: SelectorControllerContext) {
        val selectionId = params.selectionId
        // A selection id of 0 leaves both storages untouched.
        if (selectionId == 0L) return

        hbLoaderAdStorage?.apply {
            expireAdResultForSelection2(
                selectionTimeout = selectionId,
                null
            )
        }

        preHbLoaderAdStorage?.apply {
            expireAdResultForSelection2(
                selectionTimeout = selectionId,
                null
            )
        }
    }

    /**
     * Returns the shared tokens whose keys match this processor's bidder names. For example, with
     * tokens for A and B and bidders B and C, only B's token is returned. It returns an empty map
     * when the adapter already yields a loader result for the ad unit. It also returns an empty
     * map when the adapter is not an RtbBiddingSource, since then no names match.
     */
    fun collectRtbTokens(
        selectorControllerContext: SelectorControllerContext,
        processor: AdSelectorProcessor
    ): Map<String, Any> {
        val adResult = processor.adAdapter.createLoaderResult(processor.adUnit)
        if (adResult != null) {
            return mutableMapOf()
        }
        val convertedBids = (processor.adAdapter as? RtbBiddingSource)?.getBidders2()?.keys ?: emptySet()
        val filtered = tokens.filter { (adapterName, _) ->
            convertedBids.contains(adapterName)
        }
        if (filtered.isNotEmpty()) {
            // Each token value is cut to its first 30 characters in the log.
            siriusLogger.debug("[RTB] Generated tokens: ${selectorControllerContext.adUnit.adType};${processor.adAdapter.adapterName}; " +
        filtered.map { (k, v) -> "$k to ${v.toString().take(30)}..." } + "}}"
        )
        }
        return filtered.toMap()
    }

    protected open fun iterateProcessors2(
        processors: List<AdSelectorProcessor>,
        adAdapters: List<AdAdapter>,
        activity: Activity,
        selectionContext: SelectionContext,
        selectorControllerContext: SelectorControllerContext,
        stopConditions: List<Condition2>
    ): List<Condition2> {
        siriusLogger.debug("iterateProcessors() - Entry")

        // Follows the newest selection context found on any adapter's request context. It is used
        // only for the stop check after a full pass.
        var workingSelectionContext = selectionContext
        lastScore = 0.0
        processorCount = 0

         // Preparation runs once per pass, before any stop condition is checked.
         preLoadProcessors(processors, activity, selectionContext)
         processors.forEach { adSelectorProcessor ->

             val results = checkStopConditions(selectionContext, stopConditions)
             // A non-empty result means a condition was met before this processor ran, so the
             // remaining processors in this pass are skipped.
             if (results.isNotEmpty()) {
                 siriusLogger.debug("iterateProcessors() - Exit")
                 return results
             }

             // lastProcessor is the list's final element and is the same on every call.
             runProcessor(
                 processor = adSelectorProcessor,
                 adAdapters = adAdapters,
                 selectionContext = selectionContext,
                 selectorControllerContext = selectorControllerContext,
                 activity = activity,
                 lastProcessor = processors.lastOrNull(),
             )

             // Checked after the processor ran, so a context set during its load is seen.
             adSelectorProcessor.adAdapter.requestContext?.selectionContext?.let {
                 workingSelectionContext = it
             }
        }

        tokens.clear()
        siriusLogger.debug("iterateProcessors() - Exit")

        // The final check runs even after the last processor, so a condition met by that processor
        // still ends the loop.
        return checkStopConditions(workingSelectionContext, stopConditions)
    }

    /**
     * Bidding loaders receive the unique ad units as candidates and fetch tokens before they load.
     * Any other processor records its adapter score as lastScore. processorCount is passed before
     * onProcessorStateChanged can increment it.
     */
    open fun runProcessor(
        processor: AdSelectorProcessor,
        adAdapters: List<AdAdapter>,
        selectionContext: SelectionContext,
        selectorControllerContext: SelectorControllerContext,
        activity: Activity,
        lastProcessor: AdSelectorProcessor?,
    ) {
        if (isHbLoaderOrPreLoader(processor)) {
            processor.setCandidates(candidates = collectUniqueAdUnits(adAdapters))
            preloadHbTokensWithTimeout(activity, processor, adAdapters)
        } else {
            lastScore = processor.adAdapter.score
        }

        onProcessorStateChanged(
            processor,
            processor.loadAd(
                selectionContext,
                selectorControllerContext,
                activity,
                processorCount,
                collectRtbTokens(selectorControllerContext, processor),
                null,
                null,
                null
            ),
            lastProcessor
        )
    }

    /**
     * Blocks for up to 5 seconds. Current tokens are passed in, and returned entries replace
     * existing keys. A timeout returns null and merges nothing, and a null result from the
     * generator also merges nothing.
     */
    fun preloadHbTokensWithTimeout(
        activity: Activity,
        processor: AdSelectorProcessor,
        adAdapters: List<AdAdapter>,
    ): Unit? = runBlocking {
        withTimeoutOrNull(timeoutMillis2) {
            tokens.putAll(
                rtbSelectorUtil.getRtbImpressionExtension(activity = activity, processor = processor, adAdapters = adAdapters, rtbImpressionExtension = tokens) ?: emptyMap())
        }
    }


    protected open fun onProcessorStateChanged(
        processor: AdSelectorProcessor,
        processorState: AdSelectorProcessor.LoadState,
        lastProcessor: AdSelectorProcessor?,
    ) {
        // Stopped loads do not advance the index given to later loads.
        if (processorState != AdSelectorProcessor.LoadState.STOPPED) {
            processorCount++
        }
        // On LOADED, the display callback runs before the load notification. That notification is
        // sent only for renderers.
        if (processorState == AdSelectorProcessor.LoadState.LOADED) {
            processor.onAdDisplayed()
            reportRendererLoad(processor)
        }
    }


    protected fun runSelectionLoop(
        activity: Activity,
        adAdapters: List<AdAdapter>,
        processors: List<AdSelectorProcessor>,
        stopConditions: List<Condition2>,
        adStorageController: AdStorageController,
        selectorControllerContext: SelectorControllerContext,
    ): FinishReason {
        siriusLogger.debug("runSelectionLoop() - Entry")
        // Stores the controller in the base class field before any pass runs.
        storage = adStorageController

        // This infinite loop is designed to continue until one of the 'stopConditions' is met.
        // Each 'stopCondition' represents a specific condition that, once true, will halt the loop.
        // Thus, the 'while (true)' construct ensures the loop can essentially run indefinitely,
        // until it is explicitly stopped by meeting one of these conditions.
        var iteration = 0
        while (true) {
            siriusLogger.debug("Current selector iteration - ${iteration}")

            // Each pass gets a new SelectionContext, so iteration-specific state starts fresh.
            val stopCondition2 = iterateProcessors2(
                processors,
                adAdapters,
                activity,
                SelectionContext(
                    iteration = iteration,
                    selectorControllerContext = selectorControllerContext,
                    adSelectorId = selectorType.systemName,
                    adStorageController = adStorageController,
                    adType = selectorControllerContext.adUnit.adType
                ),
                selectorControllerContext,
                stopConditions,
            )

            // Once a stop condition is met, the loop should exit using 'return' statement.
            // Returning from within the loop immediately terminates both the loop and function execution.
            if (stopCondition2.isNotEmpty()) {
                // When several conditions are met, only the first one decides the finish reason.
                val selectorReason = toSelectorResult(stopCondition2.first())
                // Misses are read from the storages before their results for this selection are
                // expired.
                reportMisses()
                evictStoredAds(selectorControllerContext)
                siriusLogger.debug("processSelector(AdSelectorResults - ${selectorReason.name}) - Exit")
                return selectorReason
            }
            iteration++
        }
    }

    override fun selectAd(
        activity: Activity,
        adUnitConfig: NavidAdConfig.AdUnitConfig,
        adAdapters: List<AdAdapter>,
        stopConditions: List<Condition2>,
        adSelectorProcessors: List<AdSelectorProcessor>?,
        adStorageController: AdStorageController,
        appServices: AppService,
        selectorControllerContext: SelectorControllerContext,
    ): FinishReason {
        siriusLogger.debug("startSelection() - Entry")
        // Stores the services on the base class for later use.
        notifier = appServices
        // A null processor list is treated like an empty one and ends as NO_ADAPTERS.
        val finalProcessors = adSelectorProcessors ?: listOf()
        if (finalProcessors.isNotEmpty()) {

            reportSelectorStarted(appServices, selectorControllerContext)
            val selectorResult = runSelectionLoop(activity, adAdapters, finalProcessors, stopConditions, adStorageController, selectorControllerContext)
            reportSelectorFinished(appServices, selectorControllerContext, selectorResult)
            siriusLogger.debug("startSelection(AdSelectorResults - ${selectorResult.name}) - Exit")
            return selectorResult
        } else {
            reportStartFailed(appServices, selectorControllerContext)
        }

        siriusLogger.debug("startSelection(AdSelectorResults - ${FinishReason.NO_ADAPTERS.name}) - Exit")
        return FinishReason.NO_ADAPTERS
    }
}
