/*
 * Runs a selection by executing a list of mediation blocks over and over until one of the caller's
 * stop rules is met, then maps the first met rule to a FinishReason. select is the entry point: it
 * attaches app services, logs start telemetry and drives runSelectionLoop2. It then logs two
 * finish events with the same result and duration. Each pass of the loop goes through
 * selectBlocks, which checks the rules, runs the blocks through a BlockRunner with start and
 * finish callbacks, and checks the rules again. Scores from successful blocks are kept in
 * lastScore and sent with the miss notification for unused RTB bids once the loop ends.
 */
package ads.selection

import android.app.Activity
import androidx.annotation.RestrictTo
import ad.pipeline.AdProcessor
import ad.storage.AdResult
import ad.storage.AdStorageController
import ads.adapter.AdAdapter
import ads.adapter.AdLoadStatus
import ads.format.SiriusLogs
import app.block.BlockResult
import app.block.BlockRunner
import app.block.MediationBlock
import app.bidding.rtb.BidResponseData
import app.bidding.rtb.MediationType
import app.bidding.rtb.NotificationType
import app.rtb.RtbBidderProvider
import app.service2.AppService
import selection.AppNotStartedRule
import selection.SelectionRule
import context.SelectionContext
import context.SelectorControllerContext
import com.elvelin.inventory.navidad.core.common.FinishReason
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)

class BlockSelector(
    private val hbLoaderAdStorage: AdStorageController?,
    private val preHbLoaderAdStorage: AdStorageController?,
    private val notificationHandler: MediationType,
    private val blocks: List<MediationBlock>,
    taskExecutorService: TaskExecutor?,
    selectorTimeoutSecs: Int
) : AbstractMediationSelector(taskExecutorService, selectorTimeoutSecs) {

    override val mediationType = AdSelectors.BLOCK_MEDIATION_MAX_PRICE_01
    /**
     * Score of the most recent successful block. A failed block leaves it unchanged, and nothing
     * in this class resets it between calls to select.
     */
    private var lastScore: Double? = null
    /**
     * Zero-based pass counter, reset at the start of each loop. Each SelectionContext gets the
     * value before it is incremented, so the first pass sees 0 and the second sees 1.
     */
    private var iterationCount = 0

    /**
     * A null storage yields an empty list, so either storage may be absent without special cases
     * in notifyMissedAds.
     */
    private fun AdStorageController?.getAds() = this?.retrieveAdResults2(null).orEmpty()

    /**
     * Only results whose adapter is an RtbBidderProvider yield bid data; any other adapter gives
     * null, which notifyMissedAds drops.
     */
    private fun AdResult.extractAd(): BidResponseData? = (adAdapter as? RtbBidderProvider<*, *>)?.config

    /**
     * Reports MISS for every RTB bid still held in the pre-HB and HB storages, pre-HB ones first,
     * together with lastScore. It is called once, after the loop has fixed its result.
     */
    private fun notifyMissedAds() {
        notificationHandler.notify(
            NotificationType.MISS, listOf(preHbLoaderAdStorage, hbLoaderAdStorage)
                .flatMap { it.getAds() }
                .mapNotNull { it.extractAd() },
            selectorName,
            lastScore,
            null
        )
    }

    private fun runSelectionLoop2(
        activity: Activity,
        stopConditions: List<SelectionRule>,
        adStorageController: AdStorageController,
        selectorControllerContext: SelectorControllerContext,
    ): FinishReason {
        // The storage is bound before the first pass. Passes repeat with no cap for as long as
        // selectBlocks returns an empty list of met rules.
        bindAdStorage(adStorageController)
        iterationCount = 0
        var result: List<SelectionRule>
        do {
            SiriusLogs.getLogger().debug("Current selector iteration - $iterationCount")
            result = selectBlocks(
                activity = activity,
                selectionContext = SelectionContext(
                    iterationsCount = iterationCount++,
                    selectorName = mediationType.key,
                    format = selectorControllerContext.adUnit.format,
                    selectorControllerContext = selectorControllerContext,
                    adStorageController = adStorageController,
                ),
                selectorControllerContext = selectorControllerContext,
                stopConditions = stopConditions
            )
        } while (result.isEmpty())
        // Only the first met rule decides the outcome; any other rules in the list are ignored.
        val selectionResult = result.first().toSelectionResult()
        // Missed bids are reported and stored results are expired only after the outcome is fixed,
        // so blocks in the final pass still see their results.
        notifyMissedAds()
        setStorageTimeout(selectorControllerContext.selectionId)
        SiriusLogs.getLogger().debug("runSelectionLoop(AdSelectorResults - ${selectionResult.name}) - Exit")
        return selectionResult
    }

    /**
     * The order of checks matters. An enabled rule maps to FINISHED_FILL even if it is an
     * AppNotStartedRule. A disabled AppNotStartedRule maps to FINISHED_INTERRUPTED, and any other
     * disabled rule maps to FINISHED_NO_FILL.
     */
    private fun SelectionRule.toSelectionResult(): FinishReason {
        return when {
            isEnabled -> FinishReason.FINISHED_FILL
            this is AppNotStartedRule -> FinishReason.FINISHED_INTERRUPTED
            else -> FinishReason.FINISHED_NO_FILL
        }
    }

    /**
     * A null result, or a result without a processor, does nothing. Only an HB_RENDERER processor
     * sends a LOAD notification with its request's bid responses (empty when it has no request
     * context), and it does so before notifySelected. Any other processor type is only selected.
     */
    private fun handleMediationResult(result: BlockResult?) {
        if (result != null) {
            val processor = result.processor
            if (processor != null) {
                if (processor.type == AdProcessor.ProcessorType.HB_RENDERER) {
                    val bidResponseData = processor.adapter.requestContext?.bidResponses.orEmpty()
                    notificationHandler.notify(
                        NotificationType.LOAD,
                        bidResponseData,
                        selectorName,
                        adUnitId = processor.adapter.adUnitId
                    )
                }
                processor.notifySelected()
            }
        }
    }

    /**
     * Used only when the block list is empty; it logs the NO_ADAPTERS reason, and no started event
     * is logged in that case.
     */
    private fun reportSelectorStartFailed(
        appServices: AppService,
        selectorControllerContext: SelectorControllerContext
    ) {
        appServices.lifecycleTelemetry.log(
            TelemetryEvents.createEvent(
                "int-selector-start-failed",
                adUnitInfo = selectorControllerContext.adUnit,
                selectionId = selectorControllerContext.selectionId,
                selectorName = selectorName,
                status = FinishReason.NO_ADAPTERS.reason
            )
        )
    }

    private fun reportSelectorStarted(
        appServices: AppService,
        selectorControllerContext: SelectorControllerContext
    ) {
        setStartTime(System.currentTimeMillis())
        appServices.lifecycleTelemetry.log(
            TelemetryEvents.createEvent(
                "int-selector-started",
                adUnitInfo = selectorControllerContext.adUnit,
                selectionId = selectorControllerContext.selectionId,
                selectorName = selectorName
            )
        )
    }

    private fun reportSelectorFinished(
        appServices: AppService,
        selectorControllerContext: SelectorControllerContext,
        selectionResult: FinishReason,
        executionTime: Long
    ) {
        appServices.lifecycleTelemetry.log(
            TelemetryEvents.createEvent(
                "int-selector-finished",
                adUnitInfo = selectorControllerContext.adUnit,
                selectionId = selectorControllerContext.selectionId,
                selectorName = selectorName,
                loadDuration = mb.b_2.q(executionTime),
                reason = selectionResult.reason
            )
        )
    }

    private fun reportSelectionFinished(
        appServices: AppService,
        selectorControllerContext: SelectorControllerContext,
        selectionResult: FinishReason,
        executionTime: Long
    ) {
        appServices.lifecycleTelemetry.log(
            TelemetryEvents.createEvent(
                "int-selection-finished",
                adUnitInfo = selectorControllerContext.adUnit,
                selectionId = selectorControllerContext.selectionId,
                selectorName = selectorName,
                loadDuration = mb.b_2.q(executionTime),
                reason = selectionResult.reason
            )
        )
    }

    private fun setStorageTimeout(timeout: Long) {
        // A value of 0 skips expiry. Otherwise each storage that is present expires its results
        // for the given value.
        if (timeout != 0L) {
            hbLoaderAdStorage?.expireAdResultForSelection2(timeout, null)
            preHbLoaderAdStorage?.expireAdResultForSelection2(timeout, null)
        }
    }

    private fun selectBlocks(
        activity: Activity,
        selectionContext: SelectionContext,
        selectorControllerContext: SelectorControllerContext,
        stopConditions: List<SelectionRule>
    ): List<SelectionRule> {
        var actualSelectionContext = selectionContext
        // Rules are checked before any block runs, so a pass whose stop rule is already met
        // returns without running blocks.
        val preResult = evaluateRules(actualSelectionContext, stopConditions)
        if (preResult.isNotEmpty()) return preResult
        // A new BlockRunner is built for every pass. prepare reports each block start through
        // onBlockStarted, and run reports each block finish through onBlockFinished.
        val blockRunner = BlockRunner(selectionContext, selectorControllerContext)
        blockRunner.prepare(activity, blocks) { block ->
            onBlockStarted(selectorControllerContext, block)
        }
        val result = blockRunner.run(activity) { block, success ->
            onBlockFinished(selectionContext, selectorControllerContext, block, success)
        }
        handleMediationResult(result)
        // When the runner returns a result that carries its own selection context, the final rule
        // check uses that context; otherwise it falls back to the one passed in.
        actualSelectionContext = result?.selectionContext ?: actualSelectionContext
        return evaluateRules(actualSelectionContext, stopConditions)
    }

    private fun onBlockStarted(
        selectorControllerContext: SelectorControllerContext,
        mediationBlock: MediationBlock
    ) {
        // appServices is set by attachAppServices at the start of select; if it is unset, the null
        // checks skip logging.
        appServices?.lifecycleTelemetry?.log(
            TelemetryEvents.createEvent(
                "int-selection-block-started",
                selectorControllerContext.adUnit,
                selectorControllerContext.selectionId,
                mediationType.key,
                extras = TelemetryEvents.extrasOf(
                    mediationBlock.extras,
                    mediationBlock.settings
                )
            )
        )
    }

    private fun onBlockFinished(
        selectionContext: SelectionContext,
        selectorControllerContext: SelectorControllerContext,
        block: MediationBlock,
        success: Boolean
    ) {
        // Only a success updates lastScore, and it becomes null when the block has no result.
        if (success) {
            lastScore = block.result?.score
            SiriusLogs.getLogger().debug("[Block][${selectionContext.format}][${block.type}] - Block finished - Success - Score $lastScore")
        } else {
            SiriusLogs.getLogger().debug("[Block][${selectionContext.format}][${block.type}] - Block finished - Failed")
        }
        // The finish event reports fill or no fill from the success flag and takes its duration
        // from the block's response.
        appServices?.lifecycleTelemetry?.log(
            TelemetryEvents.createEvent(
                "int-selection-block-finished",
                selectorControllerContext.adUnit,
                selectorControllerContext.selectionId,
                loadDuration = mb.b_2.q(block.response),
                reason = if (success) AdLoadStatus.FINISHED_FILL.reason else AdLoadStatus.FINISHED_NO_FILL.reason,
                extras = TelemetryEvents.extrasOf(
                    block.extras,
                    block.settings
                )
            )
        )
    }

    override fun select(
        activity: Activity,
        adUnitConfig: NavidAdConfig.AdUnitConfig,
        adAdapters: List<AdAdapter>,
        stopConditions: List<SelectionRule>,
        adSelectorProcessors: List<AdProcessor>?,
        adStorageController: AdStorageController,
        appServices: AppService,
        selectorControllerContext: SelectorControllerContext
    ): FinishReason {
        // attachAppServices must run first because the block callbacks read appServices. An empty
        // block list ends the selection at once with NO_ADAPTERS. Otherwise the measured loop time
        // goes into both the selector-finished and the selection-finished events, with the same
        // result.
        attachAppServices(appServices)

        if (blocks.isEmpty()) {
            reportSelectorStartFailed(appServices, selectorControllerContext)
            return FinishReason.NO_ADAPTERS
        }
        reportSelectorStarted(appServices, selectorControllerContext)
        val startTime = mb.k_2.a.b()
        val selectionResult = runSelectionLoop2(activity, stopConditions, adStorageController, selectorControllerContext)

        val executionTime = mb.k_2.a_2.f(startTime)

        reportSelectorFinished(appServices, selectorControllerContext, selectionResult, executionTime)
        reportSelectionFinished(appServices, selectorControllerContext, selectionResult, executionTime)
        return selectionResult
    }
}
