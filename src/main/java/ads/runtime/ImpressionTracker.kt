/*
 * Counts impressions per ad unit in a process-wide map that is created on first use, and sums
 * those counts for all units of one ad type.
 */
package ads.runtime

import ads.mediation.AdType
import ads.mediation.AdUnit2

object ImpressionTracker {

    private val countsByAdUnit: MutableMap<AdUnit2, Int> by lazy {
        createImpressionCounts()
    }

    private fun getImpressionCounts(): MutableMap<AdUnit2, Int> {
        return countsByAdUnit
    }

    private fun createImpressionCounts(): MutableMap<AdUnit2, Int> {
        return mutableMapOf()
    }

    fun getCountForType(adType: AdType): Int {
        val matchingAdUnits = getImpressionCounts()
            .toMap()
            .filterKeys { it.adType == adType }

        // Two banner units with counts 2 and 1 give 3; with no banner units, the sum is 0.
        return matchingAdUnits.values.sum()
    }

    fun recordImpression(adUnit: AdUnit2) {
        getImpressionCounts()[adUnit] = (getImpressionCounts()[adUnit] ?: 0) + 1
    }
}
