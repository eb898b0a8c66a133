package app.bidders

import androidx.annotation.RestrictTo
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbBidderPayload

/** Set of bidder network IDs that must be excluded for child-directed apps. */
private val restrictedNetworks: Set<String> = setOf(
                 "applovin",
                 "meta_audience_network"
)

/**
 * Filters [RtbBidderPayload] maps for child-directed content.
 *
 * @param isChildDirected When `true`, all entries whose keys are in
 *                        [childDirectedNetworkIds] are removed. When `false`,
 *                        this map is returned unchanged.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
fun Map<String, RtbBidderPayload>.applyChildDirectedFilter(
    isChildDirected: Boolean,
): Map<String, RtbBidderPayload> =
    if (isChildDirected) this - childDirectedNetworkIds()
    else this

/**
 * Returns the keys of all entries in this map whose [RtbBidderPayload.networkId]
 * belongs to [restrictedNetworks].
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
fun Map<String, RtbBidderPayload>.childDirectedNetworkIds(): Set<String> =
    this
        .filter { it.value.networkId in restrictedNetworks }
        .keys
