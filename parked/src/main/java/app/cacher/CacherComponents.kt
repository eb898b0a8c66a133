package app.cacher

import ads.adapter.AdAdapter
import ads.cache.CacheConfiguration
import ads.cache.TimeoutGraceEma
import ads.pricing.PriceDiscovery
import norbedex.AdapterFilter
import androidx.annotation.RestrictTo

/**
 * Container for all components needed by the Cacher.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal data class CacherComponents(
    val configuration: CacheConfiguration,
    val priceDiscovery: PriceDiscovery,
    val adapterFactories: Map<String, () -> AdAdapter>,
    val retriever: AdapterFilter,
    val timeoutGraceEmaStore: TimeoutGraceEma.EmaStore?
)
