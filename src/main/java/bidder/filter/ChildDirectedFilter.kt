package bidder.filter

import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbBidderPayload

private val childDirectedNetworks = setOf(
    "applovin",
    "meta_audience_network",
)

/**
 * Filters out entries whose network id is in [childDirectedNetworks] when
 * [isChildDirected] is true.
 */
fun Map<String, RtbBidderPayload>.filterChildDirected(
    isChildDirected: Boolean,
): Map<String, RtbBidderPayload> {
    // When not child-directed, the receiver map itself is returned and no new map is built.
    if (!isChildDirected) return this
    val removedKeys = childDirectedKeys()
    return this - removedKeys
}

/**
 * Returns the set of bidder keys that are child-directed networks.
 */
fun Map<String, RtbBidderPayload>.childDirectedKeys(): Set<String> {
    return filterValues { it.networkId in childDirectedNetworks }.keys
}
