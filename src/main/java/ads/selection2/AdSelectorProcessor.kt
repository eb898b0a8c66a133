/*
 * Defines the contract the selection code uses to drive one ad load per adapter: give candidates,
 * call loadAd and read back a LoadState, then clean up. LoadState is the outcome of that load,
 * ProcessorType tells loader kinds apart, and prepareLoad does nothing unless an implementation
 * overrides it.
 */
package ads.selection2

import android.app.Activity
import ads.mediation.AdUnit2
import ads.mediation.CreativeApi
import ads.selection.SelectionContext
import ads.selection.SelectorControllerContext
import ad.adapter.AdAdapter

interface AdSelectorProcessor {
    enum class LoadState {
        ACTIVE,
        LOADED,
        FAILED,
        TIMEOUT,
        STOPPED
    }

    enum class ProcessorType {
        COMMON,
        HB_LOADER,
        HB_RENDERER,
        TAIL_MEDIATION,
        HB_PRE_LOADER
    }

    val adAdapter: AdAdapter
    val type: ProcessorType
    fun cleanUp()
    val adUnit: AdUnit2
    fun loadAd(
        selectionContext: SelectionContext,
        selectorControllerContext: SelectorControllerContext?,
        activity: Activity,
        requestIndex: Int,
        rtbImpressionExtension: Map<String, Any>?,
        preCachedProcessor: AdSelectorProcessor?,
        floorPrice: Double?,
        scoreAdjustmentFactor: Double?
    ): LoadState
    fun setCandidates(candidates: List<CreativeApi?>?)
    fun onAdDisplayed()
    fun prepareLoad(
        selectionContext: SelectionContext,
        selControllerCtx: SelectorControllerContext,
        activity: Activity,
        requestIndex: Int
    ) {
    }
}
