/*
 * Gates loading by price. In the FIRST slot position a processor loads only if its revenue reaches
 * the best result so far scaled by adjustmentFactor, while other positions always load. Every
 * processor reaching LOADED is stored as a block result scored by its revenue, and run records the
 * duration of the base class run plus startTime().
 */
package app.block

import android.app.Activity
import ad.pipeline.AdProcessor
import ads.adapter.AdAdapter
import ads.context.SelectionContext
import ads.context.SelectorControllerContext
import ads.format.SiriusLogs
import ads.selection.AdSelectors
import androidx.annotation.RestrictTo
import app.block.BlockDecision.LOAD
import app.block.BlockDecision.STOP
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import kotlin.time.TimeSource

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal class PriceGatedBlock(
    blockType: BlockType,
    blockConfigurationItem: NavidAdConfig.AdConfigGroup,
    blockIndex: Int,
    selector: AdSelectors,
    adAdapters: List<AdAdapter>,
    processor: List<AdProcessor>?,
) : BaseBlock(blockType, blockConfigurationItem, blockIndex, selector, adAdapters, processor) {

    @Throws(InterruptedException::class)
    override fun run(
        activity: Activity,
        selectionContext: SelectionContext,
        selectorControllerContext: SelectorControllerContext,
        previousResult: BlockResult?,
    ) {
        val timestamp = startTime()
        val date = TimeSource.Monotonic.markNow()

        super.run(activity, selectionContext, selectorControllerContext, previousResult)

        val interval = date.elapsedNow()
        val latency = timestamp + interval

        recordDuration(latency)
    }

    override fun decide(processor: AdProcessor): BlockDecision {
        // An exhausted block in the FIRST position stops before any revenue comparison is made.
        return if (slotPosition == SlotPosition.FIRST && isExhausted) {
            STOP
        } else if (slotPosition == SlotPosition.FIRST) {
            // Example: best score 2.0 and factor 1.5 give a bar of 3.0, so revenue 3.2 loads and
            // 2.5 stops. With no best result the bar is 0.0, so any non-negative revenue loads.
            if (processor.isMoreValuable(blockType, bestResult, adjustmentFactor)) {
                LOAD
            } else {
                val message = "[Block][${processor.adUnit.id}][$blockType] - Processor skipped - ${processor.adapter.adUnitId} - below clearing price"
                SiriusLogs.logger.debug(message)
                STOP
            }
        } else {
            // Positions other than FIRST ignore both exhaustion and price.
            LOAD
        }
    }

    override fun loadProcessor(
        processor: AdProcessor,
        selectorControllerContext: SelectorControllerContext,
        activity: Activity
    ): AdProcessor.ProcessState {
        return processor.requestAd(
            selectionContext = selectionContext,
            selectorControllerContext = selectorControllerContext,
            activity = activity,
            slotIndex = blockIndex
        )
    }

    override fun onStateChanged(processor: AdProcessor, processorState: AdProcessor.ProcessState) {
        if (processorState == AdProcessor.ProcessState.LOADED) {
            SiriusLogs.logger.debug("[Block][${processor.adUnit.id}][$blockType] - Saving processor ${processor.adapter.adUnitId}")

            // Revenue is passed as it is, so a processor without revenue is saved with a null
            // score, not 0.0.
            val result = BlockResult(
                processor,
                processor.adapter?.revenue,
                selectionContext,
            )
            setSaved(true)
            saveResult(result)
        }
    }

}
