/*
 * Reports one ad selection's outcome to an optional listener. Both dispatch methods share one
 * atomic flag, so whichever of success or failure comes first wins, and later calls only log.
 * Callbacks run on the main thread through the supplied executor, and endSelection re-arms
 * reporting.
 */
package ads.selection

import app.ads.storage.AdStorageController
import ads.mediation.AdUnit2
import app.ads.AdCallbackParams
import app.ads.AdLoadListener
import app.errors.SdkError
import app.errors.SelectionError
import adformat.siriusLogger
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Context used to manage selection state and callbacks.
 *
 * It ensures that load callbacks are only dispatched once per selection cycle.
 */
class SelectorControllerContext(
    private val adStorageController: AdStorageController,
    val adUnit: AdUnit2,
    private val callback: AdLoadListener?,
    val selectionId: Long,
    val customParameters: Map<String, Any?>?
) {

    /**
     * False until the first dispatch; getAndSet makes check-and-claim one atomic step, so
     * concurrent callers cannot both report.
     */
    private val dispatched = AtomicBoolean(false)

    private fun invokeFailedCallback(error: SdkError) = callback?.onError(error)

    private fun invokeLoadedCallback() {
        // Storage is read when the posted task runs, not when dispatch is called, so the reported
        // ad is whatever is first in storage at that moment.
        val firstAdResult = adStorageController.retrieveFirstAdResult(null)
        val firstAdapter = firstAdResult?.adAdapter
        val adInfo = firstAdapter?.adInfo

        // A loaded dispatch with no ad info (empty storage or an adapter without info) is reported
        // as an UNKNOWN selection error instead.
        if (adInfo == null) {
            invokeFailedCallback(SdkError(SelectionError.UNKNOWN))
        } else {
            callback?.onAdLoaded(adInfo, AdCallbackParams.from(firstAdapter))
        }
    }

    private fun logDebug(text: String) {
        val msg = "[SelectorControllerContext] $adUnit $text"
        siriusLogger.debug(msg)
    }

    /**
     * Dispatches the "ad load failed" event to the listener.
     */
    fun dispatchAdLoadFailed(
        taskExecutorService: TaskExecutor,
        error: SdkError
    ) {
        logDebug("dispatchAdLoadFailed() - Entry")

        val onAdLoadFailedAlreadyInvoked = dispatched.getAndSet(true)
        if (!onAdLoadFailedAlreadyInvoked) {
            logDebug("dispatchAdLoadFailed() - onAdLoadFailed()")
            taskExecutorService.runOnMainThread { invokeFailedCallback(error) }
        }

        logDebug("dispatchAdLoadFailed() - Exit")
    }

    /**
     * Dispatches the "ad loaded" event to the listener.
     */
    fun dispatchAdLoaded(taskExecutorService: TaskExecutor) {
        logDebug("dispatchAdLoaded() - Entry")

        val onAdLoadedAlreadyInvoked = dispatched.getAndSet(true)
        if (!onAdLoadedAlreadyInvoked) {
            logDebug("dispatchAdLoaded() - onAdLoaded()")
            taskExecutorService.runOnMainThread { invokeLoadedCallback() }
        }

        logDebug("dispatchAdLoaded() - Exit")
    }

    /**
     * Resets the dispatched flag so that callbacks can be invoked again.
     */
    fun endSelection() {
        logDebug("endSelection()")
        // Without this reset, every later dispatch on this context is silently dropped.
        dispatched.set(false)
    }
}
