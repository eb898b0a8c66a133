/*
 * Merges every provider's placements into one list, dropping duplicates and keeping first-seen
 * order.
 */
package ads.util

import adapters.PlacementProvider

fun List<PlacementProvider>.mergeDistinct(): List<String> {
    val aggregated = mutableSetOf<String>()

    for (provider in this) {
        aggregated.addAll(provider.getPlacements())
    }

    return aggregated.toList()
}
