/*
 * Contract for choosing one cached ad from a list, or null.
 */
package selection

import ads.cache.CachedAd

interface AdCacheSelector {
    fun selectBest(cache: List<CachedAd>): CachedAd?
}
