/*
 * Loads tail mediation processors unless the pending callback's most valuable processor is itself
 * of TAIL_MEDIATION type, in which case each one is skipped. Each load receives that most valuable
 * processor as the pre-cached processor and the block weight as the score adjustment factor, so
 * loadAd is given the best earlier result. A LOADED state stores the processor and its raw score
 * as the block result and sets isReady. runSelection shrinks the inherited timeout by the time the
 * base selection took.
 */
package ads.block

import android.app.Activity
import ad.adapter.AdAdapter
import ad.selection.MediationType
import adformat.siriusLogger
import ads.selection.SelectionContext
import ads.selection.SelectorControllerContext
import ads.selection2.AdSelectorProcessor
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import kotlin.time.measureTime

/**
 * Block that loads tail mediation processors, skipping them once the best result came from tail mediation
 */
internal class TailMediationBlock(
    blockType: BlockType,
    blockConfigurationItem: NavidAdConfig.BlockItemConfig,
    blockIndex: Int,
    selector: MediationType,
    adAdapters: List<AdAdapter>,
    processor: List<AdSelectorProcessor>?,
) : AdBlock(
    blockType,
    blockConfigurationItem,
    blockIndex,
    selector,
    adAdapters,
    processor,
) {

    @Throws(InterruptedException::class)
    override fun runSelection(
        activity: Activity,
        selectionContext: SelectionContext,
        selectorControllerContext: SelectorControllerContext,
        previousBlockResult: MediationBlockResult?,
    ) {
        // Reassigning after the run removes the elapsed time, e.g. 6 s minus 2 s leaves 4 s.
        timeout = timeout - measureTime {
            super.runSelection(activity, selectionContext, selectorControllerContext, previousBlockResult)
        }
    }

    /**
     * With no pending callback or no most valuable processor the type compares as null, which
     * differs from TAIL_MEDIATION, so the processor is loaded.
     */
    override fun nextAction(processor: AdSelectorProcessor): BlockAction {
        //load unless the best result so far came from tail mediation
        val action = if (pendingCallback?.mostValuableProcessor?.type != AdSelectorProcessor.ProcessorType.TAIL_MEDIATION) {
            siriusLogger.debug("[Block][${processor.adUnit.adType}][$type] - Load tail mediation processor - $name")
            BlockAction.LOAD
        } else {
            siriusLogger.debug("[Block][${processor.adUnit.adType}][$type] - Skip tail mediation processor - $name")
            BlockAction.SKIP
        }
        return action
    }

    /**
     * The pre-cached processor and weight are read from the pending state at the moment each
     * processor is loaded.
     */
    override fun resolveProcessor(
        processor: AdSelectorProcessor,
        selectorControllerContext: SelectorControllerContext,
        activity: Activity,
    ): AdSelectorProcessor.LoadState = processor.loadAd(
        selectionContext = newSelectionContext,
        selectorControllerContext = selectorControllerContext,
        activity = activity,
        requestIndex = index,
        rtbImpressionExtension = null,
        preCachedProcessor = pendingCallback?.mostValuableProcessor,
        floorPrice = null,
        scoreAdjustmentFactor = weight,
    )

    override fun loadProcessor(
        processor: AdSelectorProcessor,
        processorState: AdSelectorProcessor.LoadState,
    ) {
        // States other than LOADED leave isReady and result unchanged; each LOADED processor
        // overwrites the previous result.
        when (processorState) {
            AdSelectorProcessor.LoadState.LOADED -> {
                // The score line is logged only for TAIL_MEDIATION processors, with a missing
                // score shown as 0.0; other loaded types are saved without it.
                if (processor.type == AdSelectorProcessor.ProcessorType.TAIL_MEDIATION) {
                    siriusLogger.debug("[Block][${processor.adUnit.adType}][$type] - Loader score = ${processor.adAdapter.score ?: 0.0}, c = $weight, best previous score ${pendingCallback?.clearingValue}")
                }
                siriusLogger.debug("[Block][${processor.adUnit.adType}][$type] - Saving processor ${processor.adAdapter.adapterName}")
                // The clearing price is the adapter's raw score, not scaled by weight, and may be
                // null.
                val clearingPrice = processor.adAdapter?.score
                val blockResult = MediationBlockResult(processor, clearingPrice, newSelectionContext)
                isReady = true
                result = blockResult
            }

            else -> Unit
        }
    }
}
