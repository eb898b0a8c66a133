/*
 * Runs a block that, on its FIRST iteration, stops as soon as a result is ready or a processor
 * scores below the pending callback's clearing value scaled by weight. Otherwise each processor is
 * loaded through loadAd with the block's new selection context and index, and with no floor,
 * pre-cached processor or adjustment factor. A LOADED state wraps the processor and its score in a
 * MediationBlockResult and sets isReady, which the next FIRST-iteration nextAction reads in order
 * to stop. runSelection shrinks the inherited timeout by its own running time.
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
 * Block that loads processors and, on the first iteration, stops at processors below the clearing price
 */
internal class ClearingPriceBlock(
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
        // Reassigning timeout after the base run takes off the time spent; e.g. a 5 s timeout and
        // a 2 s run leave 3 s.
        timeout = timeout - measureTime {
            super.runSelection(activity, selectionContext, selectorControllerContext, previousBlockResult)
        }
    }

    /**
     * Outside the FIRST iteration every processor is loaded; within it a ready result is checked
     * before the score, e.g. clearing value 2.0 and weight 1.2 stop any processor scoring under
     * 2.4.
     */
    override fun nextAction(processor: AdSelectorProcessor): BlockAction = when {
        //already have a valuable ad
        blockIteration == BlockIteration.FIRST && isReady -> BlockAction.STOP
        //processor skip conditions
        blockIteration == BlockIteration.FIRST && !processor.isMoreValuable(
            type, pendingCallback, weight
        ) -> {
            siriusLogger.debug("[Block][${processor.adUnit.adType}][$type] - Processor skipped - ${processor.adAdapter.adapterName} - below clearing price")
            BlockAction.STOP
        }
        //spawn processor
        else -> BlockAction.LOAD
    }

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
        preCachedProcessor = null,
        floorPrice = null,
        scoreAdjustmentFactor = null,
    )

    override fun loadProcessor(
        processor: AdSelectorProcessor,
        processorState: AdSelectorProcessor.LoadState,
    ) {
        // Only LOADED stores a result, and a later LOADED processor overwrites the earlier one.
        when (processorState) {
            AdSelectorProcessor.LoadState.LOADED -> {
                siriusLogger.debug("[Block][${processor.adUnit.adType}][$type] - Saving processor ${processor.adAdapter.adapterName}")
                val clearingPrice = processor.adAdapter?.score
                val blockResult = MediationBlockResult(processor, clearingPrice, newSelectionContext)
                isReady = true
                result = blockResult
            }

            else -> Unit
        }
    }
}
