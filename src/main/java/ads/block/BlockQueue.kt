/*
 * Runs every block's selection and ranks the blocks in a priority queue by clearing value. Blocks
 * without a price go last. processQueue picks a winner: the first ready block, or a not-ready
 * block that yields a result on a second run. Every later block is reported as not chosen. Call
 * enqueue before processQueue, because processQueue drains the queue.
 */
package ads.block

import ads.selection.SelectionContext
import ads.selection.SelectorControllerContext
import adformat.siriusLogger
import android.app.Activity
import java.util.PriorityQueue

internal class BlockQueue(
    private val selectionContext: SelectionContext,
    private val selectorControllerContext: SelectorControllerContext,
) {

    /**
     * Orders blocks by clearing value from highest to lowest, with null prices last. For example,
     * if block1 is priced 2.0 and block2 is 1.5, 1.5.compareTo(2.0) is negative, so block1 comes
     * first.
     */
    private val comparator = object : Comparator<MediationBlockContract> {
        override fun compare(block1: MediationBlockContract, block2: MediationBlockContract): Int {
            val thisResult = block1.result
            val price1 = thisResult?.clearingValue
            val otherResult = block2.result
            val price2 = otherResult?.clearingValue
            return when {
                price1 != null && price2 != null -> price2.compareTo(price1)
                price1 == null && price2 == null -> 0
                price1 == null -> 1
                else -> -1
            }
        }
    }

    private val queue by lazy {
        PriorityQueue<MediationBlockContract>(10, comparator)
    }

    @Throws(InterruptedException::class)
    fun enqueue(
        activity: Activity,
        blocks: List<MediationBlockContract>?,
        sendEvent: (MediationBlockContract) -> Unit
    ) {
        siriusLogger.debug("[Block][${selectionContext.adType}] - Building priority queue")
        blocks?.forEach { block ->
            sendEvent.invoke(block)
            // The head is the best-priced block so far. Its result is handed to the new block as
            // the current best, and the first block gets null.
            val currentHead = queue.peek()
            val headPrice = currentHead?.result

            block.runSelection(
                activity,
                selectionContext,
                selectorControllerContext,
                headPrice
            )

            // A PriorityQueue places an element by its comparator values when the element is
            // added. The block is added only after runSelection, so its position reflects the
            // result it just produced.
            queue.add(block)
        }
    }

    @Throws(InterruptedException::class)
    fun processQueue(
        activity: Activity,
        sendEvent: (MediationBlockContract, Boolean) -> Unit
    ): MediationBlockResult? {
        var mostOptimalBlockResult: MediationBlockResult? = null
        siriusLogger.debug("[Block][${selectionContext.adType}] - Processing priority queue")
        while (queue.isNotEmpty()) {
            queue.poll()?.let { block ->

                val queueMostOptimal = mostOptimalBlockResult

                // Once a winner exists, each remaining block is reported with false and skipped.
                // The loop still drains the whole queue, so every block gets an event.
                if (queueMostOptimal != null) {
                    sendEvent.invoke(block, false)
                    return@let
                }
                siriusLogger.debug("[Block][${selectionContext.adType}] - Priority queue returned the most optimal block [${block.type}]")

                when (block.isReady) {
                    true -> {
                        sendEvent.invoke(block, true)
                        mostOptimalBlockResult = block.result
                        mostOptimalBlockResult?.let { result ->
                            siriusLogger.debug("[Block][${selectionContext.adType}][${block.type}] - Block returned processor ${result.mostValuableProcessor?.adAdapter?.adapterName}")
                        }
                    }
                    false -> {
                        siriusLogger.debug("[Block][${selectionContext.adType}][${block.type}] - Block didn't load on first run, processing second time")
                        // The retry passes null as the current best. The block continues with
                        // whatever processors its first pass left unconsumed.
                        block.runSelection(
                            activity,
                            selectionContext = selectionContext,
                            selectorControllerContext = selectorControllerContext,
                            null
                        )

                        block.result.let { result ->
                            if (result != null) {
                                siriusLogger.debug("[Block][${selectionContext.adType}][${block.type}] - Block returned processor ${result.mostValuableProcessor?.adAdapter?.adapterName}")
                                sendEvent.invoke(block, true)
                                mostOptimalBlockResult = result
                            } else {
                                siriusLogger.debug("[Block][${selectionContext.adType}][${block.type}] - Block failed to load")
                                sendEvent.invoke(block, false)
                            }
                        }
                    }
                }
            }
        }

        // Returns null when the queue was empty or no block produced a result.
        return mostOptimalBlockResult
    }

    companion object
}
