/*
 * Runs a block whose decide step lets every processor load, requesting each ad with the block
 * index as its slot. When a processor reports LOADED and its adapter confirms the ad is loaded,
 * the processor is marked selected directly instead of being saved as a block result. run wraps
 * the base class run with timing.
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
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import kotlin.time.TimeSource

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal class OfflineBlock(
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
        // The duration passed to recordDuration is the value from startTime() plus the monotonic
        // time spent inside super.run.
        val timestamp = startTime()
        val date = TimeSource.Monotonic.markNow()

        super.run(activity, selectionContext, selectorControllerContext, previousResult)

        val interval = date.elapsedNow()
        val latency = timestamp + interval

        recordDuration(latency)
    }

    override fun decide(processor: AdProcessor): BlockDecision {
        // This check only controls logging; LOAD is returned whether or not the adapter is already
        // loaded.
        if (processor.adapter?.isLoaded == true) {
            SiriusLogs.logger.debug("[Block][${processor.adUnit.id}][$blockType] - Load offline processor - $blockName")
        }
        return BlockDecision.LOAD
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
        // Both conditions are required: a LOADED state whose adapter does not report isLoaded does
        // nothing.
        if (processorState == AdProcessor.ProcessState.LOADED) {
            if (processor.adapter.isLoaded) {
                SiriusLogs.logger.debug("[Block][${processor.adUnit.id}][$blockType] - Offline processor completed")
                processor.notifySelected()
            }
        }
    }

}
