/*
 * Runs an ad selection by working through a fixed list of mediation blocks, round after round,
 * until a stop condition is reached, and reports lifecycle telemetry around the run. selectAd
 * returns NO_ADAPTERS at once when there are no blocks. Otherwise it emits a start event, runs
 * runSelectionLoop, times the loop and emits two finish events with the same reason. Each round
 * builds a BlockQueue, runs every block, displays the result's most valuable processor and then
 * checks the stop conditions again. blockScore is written by the block-finished callbacks and
 * later sent as the clearing price of the MISS notification. After the loop, missed RTB wins from
 * both storages are reported and then both storages are expired for the selection.
 */
package ad.selection

import ad.adapter.AdAdapter
import ad.adapter.AdRequestOutcome
import adformat.siriusLogger
import android.app.Activity
import app.ads.storage.AdStorageController
import app.ads.storage.AdUnitResult
import app.ads2.AppService
import app.loadpolicy.Condition2
import app.loadpolicy.ForceStart
import app.rtb.RtbBiddingSource
import app.rtb.notification.NotificationReason
import app.rtb.notification.NotificationSender
import ads.block.BlockQueue
import ads.block.MediationBlockResult
import ads.block.MediationBlockContract
import ads.selection.SelectionContext
import ads.selection.SelectorControllerContext
import ads.selection2.AdSelectorProcessor
import ads.selection2.AdSelectorProcessor.ProcessorType
import com.elvelin.inventory.navidad.core.common.FinishReason
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import kotlin.time.Duration
import kotlin.time.TimeSource

internal class BlockMediationSelector(
    hbLoaderAdStorage: AdStorageController?,
    preHbLoaderAdStorage: AdStorageController?,
    notificationHandler: NotificationSender,
    private val blocks: List<MediationBlockContract>,
    taskExecutorService: TaskExecutor?,
    selectorTimeoutSecs: Int
) : AbstractAdSelector(
    taskExecutor = taskExecutorService,
    selectorTimeoutSecs = selectorTimeoutSecs,
) {
    /**
     * Both constructor storages may be null. They are read only after the loop, by reportMissedAds
     * and clearStorage, and are separate from the adStorageController passed to selectAd.
     */
    private val adStorage = hbLoaderAdStorage
    private val preAdStorage = preHbLoaderAdStorage
    private val notificationHandler = notificationHandler

    /**
     * Only reportBlockFinished writes this field, so it holds the clearing value of the latest
     * successful block, which can come from an earlier round. It can also be null when that
     * block's result is null.
     */
    private var blockScore: Double? = null

    override val selectorType = MediationType.BLOCK_MEDIATION_MAX_PRICE_01

    override fun selectAd(
        activity: Activity,
        adUnitConfig: NavidAdConfig.AdUnitConfig,
        adAdapters: List<AdAdapter>,
        stopConditions: List<Condition2>,
        adSelectorProcessors: List<AdSelectorProcessor>?,
        adStorageController: AdStorageController,
        appServices: AppService,
        selectorControllerContext: SelectorControllerContext
    ): FinishReason {
        // Set before any block runs because the block start and finish callbacks reach telemetry
        // only through selector.notifier.
        notifier = appServices

        // With no blocks, only the start-failed event is emitted, with no started or finished
        // events.
        if (blocks.isEmpty()) {
            reportStartFailed(
                appServices = appServices,
                selectorControllerContext = selectorControllerContext
            )
            return FinishReason.NO_ADAPTERS
        }

        reportStarted(appServices, selectorControllerContext)
        // Monotonic time keeps the measured duration independent of wall-clock changes. The
        // startTime set in reportStarted uses wall-clock millis instead.
        val selectorStartTime = TimeSource.Monotonic.markNow()
        val selectorResults = runSelectionLoop(
            activity = activity,
            stopConditions = stopConditions,
            adStorageController = adStorageController,
            selectorControllerContext = selectorControllerContext,
        )
        val selectorExecutionTime = selectorStartTime.elapsedNow()

        // The selector-finished event goes out first, then selection-finished, and both carry the
        // same reason and duration.
        reportSelectorFinished(
            appServices = appServices,
            selectorControllerContext = selectorControllerContext,
            selectionResult = selectorResults,
            executionTime = selectorExecutionTime
        )

        reportSelectionFinished(
            appServices = appServices,
            selectorControllerContext = selectorControllerContext,
            selectionResult = selectorResults,
            executionTime = selectorExecutionTime
        )

        return selectorResults
    }

    /**
     * Reset at the start of each loop and post-incremented when a context is built, so the first
     * round gets iteration 0, the next 1, and so on.
     */
    private var selectorIteration = 0

    // Repeats block selection until at least one stop condition is reached.
    private fun runSelectionLoop(
        activity: Activity,
        stopConditions: List<Condition2>,
        adStorageController: AdStorageController,
        selectorControllerContext: SelectorControllerContext
    ): FinishReason {
        storage = adStorageController
        var conditions: List<Condition2>
        selectorIteration = 0
        // The do-while runs at least one round and repeats while checkStopConditions returns an
        // empty list.
        do {
            siriusLogger.debug("Current selector iteration - $selectorIteration")
            conditions = selectWithBlocks(
                activity = activity,
                selectionContext = SelectionContext(
                    iteration = selectorIteration++,
                    selectorControllerContext = selectorControllerContext,
                    adSelectorId = selectorType.systemName,
                    adStorageController = adStorageController,
                    adType = selectorControllerContext.adUnit.adType
                ),
                selectorControllerContext = selectorControllerContext,
                stopConditions = stopConditions
            )
        } while (conditions.isEmpty())
        // Only the first reached condition decides the result. For example, if that condition is a
        // disabled ForceStart, the selection ends as FINISHED_INTERRUPTED.
        val results = conditions.first().toSelectionResult()
        // The missed-ad report reads both storages, so it must run before clearStorage expires
        // this selection's results.
        reportMissedAds()
        clearStorage(selectorControllerContext.selectionId)
        siriusLogger.debug("runSelectionLoop(AdSelectorResults - ${results.name}) - Exit")
        return results
    }

    /**
     * An enabled condition gives FINISHED_FILL, a disabled ForceStart gives FINISHED_INTERRUPTED,
     * and any other disabled condition gives FINISHED_NO_FILL.
     */
    private fun Condition2.toSelectionResult() =
        if (this.isEnabled()) FinishReason.FINISHED_FILL else {
            if (this is ForceStart) {
                FinishReason.FINISHED_INTERRUPTED
            } else FinishReason.FINISHED_NO_FILL
        }

    private fun selectWithBlocks(
        activity: Activity,
        selectionContext: SelectionContext,
        selectorControllerContext: SelectorControllerContext,
        stopConditions: List<Condition2>
    ): List<Condition2> {
        // If a stop condition is already reached before the round, those conditions are returned
        // and no queue is built.
        checkStopConditions(selectionContext, stopConditions)
            .takeIf { it.isNotEmpty() }
            ?.let { return it }
        // A new queue is built each round, so all blocks are enqueued again on every iteration.
        val blockQueue = BlockQueue(
            selectionContext = selectionContext,
            selectorControllerContext = selectorControllerContext
        )
        blockQueue.enqueue(
            activity = activity,
            blocks = blocks,
            sendEvent = { reportBlockStarted(this, selectorControllerContext, it) }
        )
        // The callback receives each finished block and its success flag. On success it records
        // blockScore, which reportMissedAds uses later.
        val result = blockQueue.processQueue(
            activity = activity,
            sendEvent = { block, success ->
                reportBlockFinished(this, selectionContext, selectorControllerContext, block, success)
            }
        )
        // A null result leaves nothing to display.
        renderCachedProcessor(result)
        // Uses the result's selection context when there is one, and otherwise falls back to this
        // round's own context.
        return checkStopConditions(result?.selectionContext ?: selectionContext, stopConditions)
    }

    private fun renderCachedProcessor(result: MediationBlockResult?) {
        var processor = result?.mostValuableProcessor ?: return
        // Only an HB_RENDERER sends a LOAD notification before it is displayed, and it sends an
        // empty context list when the adapter has no request context. Other processor types are
        // displayed without a notification.
        if (processor.type == ProcessorType.HB_RENDERER) {
            notificationHandler.invokeNotification(
                notificationReason = NotificationReason.LOAD,
                rtbContexts = processor.adAdapter.requestContext?.rtbContexts ?: emptyList(),
                selectorId = name2,
                rendererId = processor.adAdapter.adapterName
            )
        }
        processor.onAdDisplayed()
    }

    private fun clearStorage(selectionId: Long) {
        // A selection id of 0 leaves both storages untouched.
        if (selectionId != 0L) {
            adStorage?.expireAdResultForSelection2(selectionId, null)
            preAdStorage?.expireAdResultForSelection2(selectionId, null)
        }
    }

    private fun reportStartFailed(
        appServices: AppService,
        selectorControllerContext: SelectorControllerContext
    ) {
        appServices.lifecycleTelemetry.emit(
            createLifecycleEvent(
                eventId = "int-selector-start-failed",
                adUnit = selectorControllerContext.adUnit,
                adSelectionId = selectorControllerContext.selectionId,
                adSelectorId = name2,
                failReason = FinishReason.NO_ADAPTERS.reason
            )
        )
    }

    private fun reportStarted(
        appServices: AppService,
        selectorControllerContext: SelectorControllerContext
    ) {
        // startTime is a wall-clock timestamp taken just before the started event.
        startTime = System.currentTimeMillis()
        appServices.lifecycleTelemetry.emit(
            createLifecycleEvent(
                eventId = "int-selector-started",
                adUnit = selectorControllerContext.adUnit,
                adSelectionId = selectorControllerContext.selectionId,
                adSelectorId = name2
            )
        )
    }

    private fun reportBlockStarted(
        selector: BlockMediationSelector,
        selectorControllerContext: SelectorControllerContext,
        mb: MediationBlockContract
    ) {
        // If notifier or its telemetry is null, no event is emitted.
        selector.notifier?.lifecycleTelemetry?.emit(
            createLifecycleEvent(
                eventId = "int-selection-block-started",
                adUnit = selectorControllerContext.adUnit,
                adSelectionId = selectorControllerContext.selectionId,
                adSelectorId = selector.selectorType.systemName,
                context = describeBlock(mb.name, mb.index)
            )
        )
    }

    private fun reportSelectionFinished(
        appServices: AppService,
        selectorControllerContext: SelectorControllerContext,
        selectionResult: FinishReason,
        executionTime: Duration
    ) {
        // Differs from reportSelectorFinished only in its event id.
        appServices.lifecycleTelemetry.emit(
            createLifecycleEvent(
                eventId = "int-selection-finished",
                adUnit = selectorControllerContext.adUnit,
                adSelectionId = selectorControllerContext.selectionId,
                adSelectorId = name2,
                durationMillis = executionTime.inWholeMilliseconds,
                finishReason = selectionResult.reason
            )
        )
    }

    private fun reportSelectorFinished(
        appServices: AppService,
        selectorControllerContext: SelectorControllerContext,
        selectionResult: FinishReason,
        executionTime: Duration
    ) {
        appServices.lifecycleTelemetry.emit(
            createLifecycleEvent(
                eventId = "int-selector-finished",
                adUnit = selectorControllerContext.adUnit,
                adSelectionId = selectorControllerContext.selectionId,
                adSelectorId = name2,
                durationMillis = executionTime.inWholeMilliseconds,
                finishReason = selectionResult.reason
            )
        )
    }

    /**
     * Collects the winning contexts of RtbBiddingSource adapters, from the pre-loader storage
     * first and then the main one. Null storages, non-RTB adapters and null contexts are skipped.
     * A MISS notification is sent even when the list is empty.
     */
    private fun reportMissedAds() {
        sequenceOf(preAdStorage, adStorage)
            .mapNotNull { loadAds(it) }
            .flatten()
            .mapNotNull { toAdData(it) }
            .toList()
            .let {
                notificationHandler.invokeNotification(
                    notificationReason = NotificationReason.MISS,
                    rtbContexts = it,
                    selectorId = name2,
                    clearingPrice = blockScore,
                    rendererId = null
                )
            }
    }

    private fun reportBlockFinished(
        selector: BlockMediationSelector,
        selectionContext: SelectionContext,
        selectorControllerContext: SelectorControllerContext,
        mb: MediationBlockContract,
        success: Boolean
    ) {
        // success comes from BlockQueue.processQueue.
        if (success) {
            selector.blockScore = mb.result?.clearingValue
            siriusLogger.debug(
                "[Block][${selectionContext.adType}][${mb.type}] - Block finished - Success " +
                        "- Score ${selector.blockScore}"
            )
        } else {
            siriusLogger.debug(
                "[Block][${selectionContext.adType}][${mb.type}]" +
                        " - Block finished - Failed"
            )
        }
        selector.notifier?.lifecycleTelemetry?.emit(
            createLifecycleEvent(
                eventId = "int-selection-block-finished",
                adUnit = selectorControllerContext.adUnit,
                adSelectionId = selectorControllerContext.selectionId,
                finishReason = if (success) AdRequestOutcome.FINISHED_FILL.reason else AdRequestOutcome.FINISHED_NO_FILL.reason,
                durationMillis = mb.timeout.inWholeMilliseconds,
                context = describeBlock(mb.name, mb.index)
            )
        )
    }

    /**
     * Returns null when the storage is null, so mapNotNull drops that storage.
     */
    private fun loadAds(adStorage: AdStorageController?) = adStorage?.retrieveAdResults2(null)

    /**
     * Returns null for adapters that are not RtbBiddingSource, and for those with no winning
     * context.
     */
    private fun toAdData(it: AdUnitResult) =
        (it.adAdapter as? RtbBiddingSource)?.winningContext
}
