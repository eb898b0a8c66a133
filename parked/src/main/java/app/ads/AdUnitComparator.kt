/*
 * Orders ad results for selection. An expired result goes after a non-expired one, and results
 * with the same loaded flag fall back to the parent comparator. When exactly one result is loaded,
 * the connectivity state and whether that result is DISPLAYED or ENDING decide the order.
 */
package app.ads

import ad.storage.AdResult
import ad.storage.AdResultState
import androidx.annotation.RestrictTo
import app.network.ConnectivityObserver
import app.sorting.AdResultComparator

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class AdUnitComparator(
    private val connectivityObserver: ConnectivityObserver,
) : AdResultComparator() {
    /**
     * Returns only -1 or 1, never 0. With firstElement true, -1 means the first result is
     * DISPLAYED or ENDING and sorts earlier. With false the test is negated, so -1 means the
     * second result is neither.
     */
    private fun compareByState(
        adUnitResultState: AdResultState,
        firstElement: Boolean,
    ): Int =
        if (if (firstElement) {
                adUnitResultState == AdResultState.DISPLAYED || adUnitResultState == AdResultState.ENDING
            } else {
                !(adUnitResultState == AdResultState.DISPLAYED || adUnitResultState == AdResultState.ENDING)
            }
        ) {
            -1
        } else {
            1
        }

    override fun compare(
        first: AdResult,
        second: AdResult,
    ): Int =
        if (first.state == second.state || first.state != AdResultState.EXPIRED) {
            when {
                first.state != second.state && second.state == AdResultState.EXPIRED -> -1

                // order to pick readied ads try first
                // sort by loaded field
                first.adAdapter.isLoaded == second.adAdapter.isLoaded -> super.compare(first, second)

                // sort loaded state if connected
                connectivityObserver.isConnected() && first.adAdapter.isLoaded -> compareByState(first.state, true)
                connectivityObserver.isConnected() && second.adAdapter.isLoaded -> compareByState(second.state, false)

                // sort not loaded state if disconnected
                !connectivityObserver.isConnected() && !first.adAdapter.isLoaded -> compareByState(first.state, true)
                !connectivityObserver.isConnected() && !second.adAdapter.isLoaded -> compareByState(second.state, false)
                else -> super.compare(first, second)
            }
        } else {
            // Reached only when the states differ and the first result is EXPIRED, so the first
            // result sorts after the second.
            1 // Invert compared result if expired
        }
}
