/*
 * Returns the cached ad with the highest effectivePrice, or null when empty.
 */
package selection

import ads.cache.CachedAd

class BestScoreSelector : AdCacheSelector {
    override fun selectBest(cache: List<CachedAd>): CachedAd? {
        return cache.maxByOrNull { it.effectivePrice }
    }
}
