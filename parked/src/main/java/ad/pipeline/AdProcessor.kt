/*
 * Declares the contract for one ad request step: a processor is tied to one ad unit and one
 * adapter, names its kind through ProcessorType, and reports the outcome of a request as a
 * ProcessState. Provider configs are set before requestAd, which returns the state the request
 * ended in, and runSelection does nothing unless a processor overrides it.
 */
package ad.pipeline

import ad.model.AdProviderConfig
import ad.model.AdUnit2
import ad.selector.SelectionContext
import ad.selector.SelectorControllerContext
import ads.adapter.AdAdapter
import android.app.Activity
import androidx.annotation.RestrictTo
import androidx.annotation.WorkerThread

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface AdProcessor {
    enum class ProcessorType {
        COMMON, HB_LOADER, HB_RENDERER, TAIL_MEDIATION, HB_PRE_LOADER
    }

    enum class ProcessState {
        ACTIVE, LOADED, FAILED, TIMEOUT, STOPPED
    }

    val type: ProcessorType
    val adUnit: AdUnit2
    val adapter: AdAdapter

    fun setProviderConfigs(providerConfigs: List<AdProviderConfig>?)
    fun cleanUp()
    fun notifySelected()
    @WorkerThread
    fun runSelection(
        selectionContext: SelectionContext,
        selControllerCtx: SelectorControllerContext,
        activity: Activity,
        requestIndex: Int
    ) {
        // No-op by default
    }
    /**
     * Returns the state in which the request ended; in BaseAdProcessor this call blocks until the
     * adapter reports back or its load time runs out.
     */
    fun requestAd(
        selectionContext: SelectionContext,
        selectorControllerContext: SelectorControllerContext?,
        activity: Activity,
        requestIndex: Int,
        rtbImpressionExtension: Map<String, Any>?,
        preCachedProcessor: AdProcessor?,
        floorPrice: Double?,
        scoreAdjustmentFactor: Double?
    ): ProcessState
}
