/*
 * Contract for a per-unit store of ad results: it adds results from adapters, expires or consumes
 * them, counts them by state, showability or network, returns them sorted by an optional
 * comparator, and publishes added and changed signals as flows.
 */
package ad.storage

import ad.sorting.AdResultComparator
import ads.adapter.AdAdapter
import androidx.annotation.RestrictTo
import kotlinx.coroutines.flow.Flow

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface AdStorageController {

	val changedEvents: Flow<ChangedEvent>
	val addedEvents: Flow<AddedEvent>
	fun expireAdResultForSelection2(requestId: Long, adUnitId: String?)
	fun addAdCallResult2(adAdapter: AdAdapter, onConsumed: () -> Unit)
	fun retrieveFirstAdResult(comparator: AdResultComparator?): AdResult?
	fun createAndAddAdResult2(adAdapter: AdAdapter)
	fun countShowableResults(): Int
	fun countResultsInState(state: AdResultState): Int
	fun onUpdateAdUnitResult2(adResult: AdResult?)
	fun retrieveAdResults2(comparator: AdResultComparator?): List<AdResult>?
	fun countResultsForAdapter(adapter: AdAdapter): Int
}
