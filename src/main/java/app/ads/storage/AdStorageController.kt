package app.ads.storage

import ad.adapter.AdAdapter
import app.sorting.TiebreakComparator
import kotlinx.coroutines.flow.Flow

/**
 * Storage controller describes common ad storage operations
 */
interface AdStorageController {

    /**
     * Emits when a new ad result is added
     */
    fun getResultsChanges(): Flow<AdAddedEvent>

    /**
     * Expires active ad results requested for the given selection timeout,
     * only for the given adapter if its name is set
     */
    fun expireAdResultForSelection2(selectionTimeout: Long, adapterName: String?)

    /**
     * Callback for ad unit result updates, a null result means there is no result to update
     */
    fun onUpdateAdUnitResult2(adUnitResult: AdUnitResult?)

    /**
     * Emits when an ad unit update leaves no showable results
     */
    fun getAdUnitChanges(): Flow<AdChangedEvent>

    /**
     * The tiebreaker is passed with each call rather than stored by the caller.
     */
    fun retrieveAdResults2(tiebreaker: TiebreakComparator?): List<AdUnitResult>?

    fun countByState(state: AdResultState): Int

    /**
     * What counts as showable depends on each result's adapter.
     */
    fun countShowable(): Int

    fun retrieveFirstAdResult(tiebreaker: TiebreakComparator?): AdUnitResult?

    fun countForAdapter(adapter: AdAdapter): Int

    /**
     * Adds a fresh result for the adapter.
     */
    fun createAndAddAdResult2(adapter: AdAdapter)

    /**
     * onConsumed belongs to the result this call adds, or runs at once when nothing is added.
     */
    fun addAdCallResult2(adapter: AdAdapter, onConsumed: () -> Unit)
}
