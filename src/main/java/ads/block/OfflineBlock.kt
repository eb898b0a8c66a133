/*
 * Loads every offline processor whatever its score or any earlier result, and shrinks the
 * inherited timeout by the time its base selection took. nextAction always answers LOAD and uses
 * the adapter's loaded flag only to decide whether to log. Each processor is loaded through loadAd
 * with the block's new selection context and index, and with no pre-cached processor, floor price
 * or score adjustment. When loading completes, loadProcessor cleans the processor up instead of
 * keeping it, so nothing from this block is saved as a candidate.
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
 * Block that loads offline processors
 */
internal class OfflineBlock(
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
        // Subtracting the measured duration leaves only the unused part of the timeout, e.g. 4 s
        // minus a 1.5 s run leaves 2.5 s.
        timeout = timeout - measureTime {
            super.runSelection(activity, selectionContext, selectorControllerContext, previousBlockResult)
        }
    }

    /**
     * LOAD is returned on every path, so this block never skips or stops at a processor; a null
     * adapter or an unloaded one only suppresses the log line.
     */
    override fun nextAction(processor: AdSelectorProcessor): BlockAction {
        val action = BlockAction.LOAD
        if (processor.adAdapter?.isLoaded == true) {
            siriusLogger.debug("[Block][${processor.adUnit.adType}][$type] - Load offline processor - $name")
        }
        return action
    }

    /**
     * No earlier-block data is passed here: pre-cached processor, floor price and score adjustment
     * factor are all null.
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
        preCachedProcessor = null,
        floorPrice = null,
        scoreAdjustmentFactor = null,
    )

    override fun loadProcessor(
        processor: AdSelectorProcessor,
        processorState: AdSelectorProcessor.LoadState,
    ) {
        // The processor is cancelled only when the state is LOADED and the adapter also reports
        // loaded. No MediationBlockResult or loaded flag is set, so this block records no winner.
        if (processorState == AdSelectorProcessor.LoadState.LOADED && processor.adAdapter.isLoaded) {
            // A LOADED state whose adapter does not report loaded, and every other state, is left
            // alone without cleanup.
            siriusLogger.debug("[Block][${processor.adUnit.adType}][$type] - Offline processor completed")
            //ensure offline processor is cancelled
            processor.cleanUp()
        }
    }
}
