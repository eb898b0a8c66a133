/*
 * Runs the tail mediation block. Each processor loads unless the current best result already came
 * from a TAIL_MEDIATION processor, and loading hands the best result's processor and
 * adjustmentFactor to requestAd. Any processor reaching LOADED, whatever its type, is saved as a
 * block result scored by its revenue, with an extra score log for tail mediation processors. run
 * records the duration of the base class run plus startTime().
 */
package app.block

import android.app.Activity
import ad.pipeline.AdProcessor
import ad.pipeline.AdProcessor.Type.TAIL_MEDIATION
import ads.adapter.AdAdapter
import ads.context.SelectionContext
import ads.context.SelectorControllerContext
import ads.format.SiriusLogs
import ads.selection.AdSelectors
import androidx.annotation.RestrictTo
import app.block.BlockDecision.LOAD
import app.block.BlockDecision.SKIP
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import kotlin.time.TimeSource

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal class TailMediationBlock(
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
        // This is null when there is no best result yet or it has no processor. That counts as not
        // tail mediation, so the processor loads.
        val bestType = bestResult?.processor?.type

        // Skip when the best result so far already comes from tail mediation
        return if (bestType != TAIL_MEDIATION) {
            SiriusLogs.logger.debug("[Block][${processor.adUnit.id}][$blockType] - Load tail mediation processor - $blockName")
            LOAD
        } else {
            SiriusLogs.logger.debug("[Block][${processor.adUnit.id}][$blockType] - Skip tail mediation processor - $blockName")
            SKIP
        }
    }

    override fun loadProcessor(
        processor: AdProcessor,
        selectorControllerContext: SelectorControllerContext,
        activity: Activity
    ): AdProcessor.ProcessState {
        // refProcessor is null when no best result exists yet. Unlike the other block kinds, this
        // request also carries adjustmentFactor.
        return processor.requestAd(
            selectionContext = selectionContext,
            selectorControllerContext = selectorControllerContext,
            activity = activity,
            slotIndex = blockIndex,
            refProcessor = bestResult?.processor,
            adjustmentFactor = adjustmentFactor
        )
    }

    override fun onStateChanged(processor: AdProcessor, processorState: AdProcessor.ProcessState) {
        if (processorState == AdProcessor.ProcessState.LOADED) {
            if (processor.type == TAIL_MEDIATION) {
                // The score line logs a null revenue as 0.0, while a missing previous best score
                // is logged as null.
                SiriusLogs.logger.debug("[Block][${processor.adUnit.id}][$blockType] - Loader score = ${processor.adapter.revenue ?: 0.0}, c = $adjustmentFactor, best previous score ${bestResult?.score}")
            }

            SiriusLogs.logger.debug("[Block][${processor.adUnit.id}][$blockType] - Saving processor ${processor.adapter.adUnitId}")

            // Processors that are not tail mediation are saved here too, and a null revenue gives
            // a null score.
            val result = BlockResult(
                processor,
                processor.adapter?.revenue ?: null,
                selectionContext,
            )
            setSaved(true)
            saveResult(result)
        }
    }

}
