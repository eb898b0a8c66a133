package ads.cache2

import ad.adapter.AdAdapter
import ads.cache.AdPoolConfig
import ads.cache.ShowIntervalEstimator
import ads.pricing.PriceDiscoveryCallback
import selection.AdCacheSelector

/**
 * Dependencies required to construct a cacher.
 *
 * @property configuration Ad-pool configuration.
 * @property priceDiscovery Price discovery used by the cacher.
 * @property adapterFactories Adapter factories by key.
 * @property retriever Ad-cache selector.
 * @property timeoutGraceEmaStore Optional EMA store for the timeout grace.
 */
public data class CacherComponents(
    public val configuration: AdPoolConfig,
    public val priceDiscovery: PriceDiscoveryCallback,
    public val adapterFactories: Map<String, () -> AdAdapter?>,
    public val retriever: AdCacheSelector,
    public val timeoutGraceEmaStore: ShowIntervalEstimator.EmaStore?
)
