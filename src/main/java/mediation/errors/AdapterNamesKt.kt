/*
 * Merges the network names of all providers into one list without duplicates, keeping first-seen
 * order.
 */
package mediation.errors

import sdk.ads.NetworkNameProvider

fun List<NetworkNameProvider>.collectNetworkNames(): List<String> {
    return flatMapTo(LinkedHashSet()) { it.getNetworkNames() }.toList()
}
