/*
 * Chooses a cached ad by walking the configured network names in order and returning the
 * highest-effectivePrice ad of the first network that has any match. If no listed network matches,
 * the highest-priced ad in the whole cache wins. An adapter's network name comes from its ad info,
 * with the partner name as backup.
 */
package selection

import ad.adapter.AdAdapter
import ads.cache.CachedAd

class PriorityNetworkSelector(
    private val priorityNetworks: List<String>,
) : AdCacheSelector {
    override fun selectBest(cache: List<CachedAd>): CachedAd? {
        if (cache.isEmpty()) return null

        // Networks are tried in priority order; otherwise the best ad overall wins
        for (network in priorityNetworks) {
            val candidates = cache.filter { isNetworkMatch(it.adapter, network) }
            val best = candidates.maxByOrNull { it.effectivePrice }
            if (best != null) {
                return best
            }
        }

        return cache.maxByOrNull { it.effectivePrice }
    }

    companion object {
        private fun isNetworkMatch(adapter: AdAdapter, network: String): Boolean {
            // The comparison ignores case, so "Admob" matches "admob". A null name never equals a
            // network, so such ads win only through the fallback.
            if (getNetworkName(
                    adapter
                ).equals(
                    network,
                    ignoreCase = true
                )
            ) {
                return true
            }
            return false
        }

        /**
         * Example: with adNetworkName null and partnerName "x", the name used is "x".
         */
        private fun getNetworkName(adapter: AdAdapter): String? {
            val adInfo = adapter.adInfo
            val adUnitName = adInfo.adNetworkName
            return if (adUnitName == null) {
                adapter
                    .partnerName
            } else adUnitName
        }
    }
}
