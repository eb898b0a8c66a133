/*
 * Abstract mediation block that works through its own copy of the processor list. For each head
 * processor, the subclass's nextAction picks one of three steps. LOAD removes the processor,
 * resolves it to a load state and loads it. SKIP drops it. STOP ends the pass and keeps the rest.
 * The list is consumed across calls, so a second runSelection resumes where the first stopped.
 */
package ads.block

import ad.adapter.AdAdapter
import ad.selection.MediationType
import ads.selection.SelectionContext
import ads.selection.SelectorControllerContext
import ads.selection2.AdSelectorProcessor
import adformat.siriusLogger
import android.app.Activity
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal abstract class AdBlock(
    override val type: BlockType,
    blockConfigurationItem: NavidAdConfig.BlockItemConfig?,
    override val index: Int,
    private val selector: MediationType,
    open val adAdapters: List<AdAdapter>,
    val processors: List<AdSelectorProcessor>?,
    open var blockIteration: BlockIteration = BlockIteration.FIRST
) : MediationBlockContract {

    /**
     * Falls back to "unknown" when no block config is given.
     */
    override val name: String = blockConfigurationItem?.id ?: "unknown"

    /**
     * The adjustment factor defaults to 1.0 when the config or its value is null.
     */
    open val weight: Double = blockConfigurationItem?.adjustmentFactor ?: 1.0

    override var isReady: Boolean = false

    override var timeout: Duration = 0.toDuration(DurationUnit.MILLISECONDS)

    var pendingCallback: MediationBlockResult? = null
        private set
    /**
     * This copy is made once at construction and is never refilled. Processors removed in one
     * runSelection call stay removed in later calls.
     */
    private val pendingProcessors = processors?.toMutableList()
    override var result: MediationBlockResult? = null

    lateinit var newSelectionContext: SelectionContext

    @Throws(InterruptedException::class)
    override fun runSelection(
        activity: Activity,
        selectionContext: SelectionContext,
        selectorControllerContext: SelectorControllerContext,
        currentBestResult: MediationBlockResult?,
    ) {
        // A null or empty list returns before newSelectionContext is set. Reading that lateinit
        // property after such a call throws if no earlier run set it.
        if (pendingProcessors.isNullOrEmpty()) {
            siriusLogger.debug("[Block][${selectionContext.adType}][${this.type}] - No processors were provided, skipping block")
            return
        }

        newSelectionContext = selectionContext
        // This holds the caller's current best result: the queue head's result on the first pass
        // and null on a retry.
        pendingCallback = currentBestResult
        while (pendingProcessors.isNotEmpty()) {

            // nextAction sees the head without removing it. Only LOAD and SKIP shrink the list.
            // STOP leaves the head in place for a later run.
            when (nextAction(pendingProcessors.first())) {
                BlockAction.LOAD -> {

                    val processor = pendingProcessors.removeFirstOrNull()
                        ?: run {
                            siriusLogger.debug("[Block] - No processor was null, exiting block")
                            return
                        }

                    val loadState: AdSelectorProcessor.LoadState =
                        resolveProcessor(processor, selectorControllerContext, activity)

                    // If the adapter's request carries its own selection context, it replaces the
                    // stored one. The last non-null context seen wins.
                    processor.adAdapter.requestContext?.selectionContext?.let {
                        newSelectionContext = it
                    }

                    siriusLogger.debug("[Block][${selectionContext.adType}][${this.type}] - Resolving processor $loadState - ${processor.adAdapter.dataCollector.common.adProviderId}")

                    loadProcessor(processor, loadState)
                }

                BlockAction.SKIP -> {
                    pendingProcessors.removeFirstOrNull()
                }

                BlockAction.STOP -> {
                    break
                }
            }
        }
    }

    @Throws(InterruptedException::class)
    abstract fun resolveProcessor(
        processor: AdSelectorProcessor,
        selectorControllerContext: SelectorControllerContext,
        activity: Activity
    ): AdSelectorProcessor.LoadState

    abstract fun nextAction(processor: AdSelectorProcessor): BlockAction

    abstract fun loadProcessor(
        processor: AdSelectorProcessor,
        loadState: AdSelectorProcessor.LoadState,
    )
}
