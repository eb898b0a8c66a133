/*
 * Orders ad unit results for a priority comparator. An expired result sorts after one in a
 * different state. Pairs whose adapters agree on needing the network keep the parent order. A
 * mixed pair is settled by connectivity and by display state.
 */
package ads.banner2

import ad.adapter.AdAdapter
import app.ads.storage.AdResultState
import app.ads.storage.AdUnitResult
import app.sorting.PriorityComparator
import connectivity.ConnectivityObserver

class AdUnitComparator(
    private val connectivityObserver: ConnectivityObserver,
) : PriorityComparator() {
    // Displayed or ending results go first when they are the first element, last when they are the second
    private fun orderByDisplayState(
        adUnitResultState: AdResultState,
        firstElement: Boolean,
    ): Int {
        val firstElementDisplayed =
            firstElement &&
                (
                    adUnitResultState == AdResultState.DISPLAYED ||
                        adUnitResultState == AdResultState.ENDING
                )
        val secondElementNotDisplayed =
            !firstElement &&
                !(
                    adUnitResultState == AdResultState.DISPLAYED ||
                        adUnitResultState == AdResultState.ENDING
                )
        // For the second element the answer is given from the first's side: a DISPLAYED or ENDING
        // second yields 1, which moves the second ahead.
        return if (firstElementDisplayed || secondElementNotDisplayed) -1 else 1
    }

    // isLoaded marks an offline adapter, the one that works without network
    private fun AdAdapter.requiresNetwork() = !isLoaded

    override fun compare(
        first: AdUnitResult,
        second: AdUnitResult,
    ): Int {
        // Expired results sort after the others
        if (first.state != second.state && first.state == AdResultState.EXPIRED) return 1
        if (first.state != second.state && second.state == AdResultState.EXPIRED) return -1

        // Reached when the states match or neither is expired, so two expired results are also
        // ordered from here on.
        if (first.adAdapter.requiresNetwork() == second.adAdapter.requiresNetwork()) {
            return super.compare(first, second)
        }

        // A pair that gets here differs in network need, so exactly one of the next four checks
        // matches. Online example: first needs the network and is DISPLAYED, giving -1; in any
        // state other than DISPLAYED or ENDING it gives 1, so the other result leads.
        if (connectivityObserver.isConnected() && first.adAdapter.requiresNetwork()) {
            return orderByDisplayState(first.state, true)
        }
        if (connectivityObserver.isConnected() && second.adAdapter.requiresNetwork()) {
            return orderByDisplayState(second.state, false)
        }
        if (connectivityObserver.isConnected().not() && first.adAdapter.requiresNetwork().not()) {
            return orderByDisplayState(first.state, true)
        }
        if (connectivityObserver.isConnected().not() && second.adAdapter.requiresNetwork().not()) {
            return orderByDisplayState(second.state, false)
        }

        return super.compare(first, second)
    }
}
