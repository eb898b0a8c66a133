/*
 * Builds one ad unit's cacher setup in a single pass: createCacherComponents drops ad calls that
 * have no adapter factory, maps the rest into a CacheConfiguration, and fetches or builds the
 * price discovery. The discovery is built by strategy in buildPriceDiscovery and then, for
 * non-fixed strategies, given a ceiling by wrapWithPointLimit. The same stateStore is passed to
 * the dynamic and hybrid discoveries and to TimeoutGraceStore, and discoveryCache is the only
 * state kept between calls. A strategy whose required config fields are null throws
 * IllegalStateException from error() while building.
 */
package app.cacher

import norbedex.AdapterFilter
import norbedex.NoPriorityFilter
import norbedex.PriorityFilter
import ads.adapter.AdAdapter
import ads.cache.CacheConfiguration
import ads.cache.CacheLimits
import ads.cache.CachePolicy
import ads.cache.TimeoutGraceEma
import ads.json.JsonProvider
import ads.mode.PriceDiscoveryStrategy
import ads.pricing.AdCall
import ads.pricing.FloorStrategy
import ads.pricing.GenericDynamicPriceDiscovery
import ads.pricing.GenericFixedPriceDiscovery
import ads.pricing.PriceDiscovery
import ads.pricing.PriceStorage
import ads.pricing.WaterfallCeilingDiscovery
import ads.pricing.WaterfallPricing
import app.pricing.hybrid.HybridDynamicPriceDiscovery
import app.pricing.hybrid.HybridFixedPriceDiscovery
import app.pricing.hybrid.HybridUniversalPriceDiscovery
import androidx.annotation.RestrictTo
import c8.z_2
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.AdCallConfig
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.HybridDynamicConfig
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.PriceDiscoveryConfig
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.YieldOptimizerConfig
import java.math.BigDecimal
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Converts [YieldOptimizerConfig] into the [CacherComponents] used by the cacher.
 *
 * Caches the [PriceDiscovery] instance per ad unit. A new instance is only created
 * when the price discovery config or the floor prices change.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal class CacherConfigurationFactory(
    private val stateStore: PriceStorage
) {
    /**
     * Keeps the config and floor prices the discovery was built from, so the next call can compare
     * them with the new values.
     */
    private data class CachedDiscovery(
        val config: PriceDiscoveryConfig,
        val discovery: PriceDiscovery,
        val floorPrices: Map<String, BigDecimal>
    )

    /**
     * Holds at most one entry per ad unit. The entry is replaced whenever that unit's
     * PriceDiscoveryConfig or floor prices change.
     */
    private val discoveryCache = ConcurrentHashMap<String, CachedDiscovery>()

    private fun logDebug(message: String) = Logger2.debug("CacherConfigurationFactory", message)

    /**
     * Builds the [CacherComponents] for [adUnitId], keeping only the ad calls and
     * adapter factories whose adapter is available.
     */
    fun createCacherComponents(
        adUnitId: String,
        config: YieldOptimizerConfig,
        adapterFactories: Map<String, () -> AdAdapter>,
        priorityNetworks: List<String>
    ): CacherComponents {
        /**
         * Keeps the order of config.adCalls, and an ad call whose id has no factory is dropped
         * here.
         */
        val filtered = config.adCalls
            .filter { it.id in adapterFactories }

        /**
         * Seconds fields become Durations, so for example 600 gives ten minutes. A null
         * forceSavePreviousCalls becomes 0.3, and a null runningWaterfallCooldownSeconds stays
         * null.
         */
        val configuration = CacheConfiguration(
            calls = filtered.map { buildAdCall(it) },
            waterfalls = config.cacheConfig.waterfalls,
            waterfallAutoDelete = config.cacheConfig.waterfallAutoDeleteSeconds.toDuration(DurationUnit.SECONDS),
            eCPMMoneyCutoff = config.cacheConfig.eCPMMoneyCutoff,
            forceSaveTimeout = config.cacheConfig.forceSaveTimeout,
            forceSavePreviousCalls = config.cacheConfig.forceSavePreviousCalls ?: 0.3,
            runningWaterfallCooldown = config.cacheConfig.runningWaterfallCooldownSeconds
                ?.toDuration(DurationUnit.SECONDS),
            maxAdAge = config.cacheConfig.maxAdAge,
            cacheLimits = CacheLimits(
                maxBannerAds = config.cacheConfig.maxBannerAds,
                maxMrecAds = config.cacheConfig.maxMrecAds,
                maxAdsPerAdapterFormat = config.cacheConfig.maxAdsPerAdapterFormat
            ),
            maxResponseTimeEmaDecay = config.cacheConfig.maxResponseTimeEmaDecay,
            cachePolicy = CachePolicy.from(config.cacheConfig.cachePolicy)
        )

        /**
         * Floor prices come from every ad call in the config, not only the filtered ones, and
         * calls without a floorPrice are skipped. For example, calls a=1.5 and b=null give
         * {a=1.5}.
         */
        val floorPrices = config.adCalls.mapNotNull { adCallConfig ->
            adCallConfig.floorPrice?.let { adCallConfig.id to it }
        }.toMap()
        val priceDiscovery = getOrCreateDiscovery(adUnitId, config.priceDiscoveryConfig, floorPrices)

        val retriever = createPriorityFilter(priorityNetworks)
        /**
         * Every filtered id has a factory, so filterKeys leaves exactly the factories that match a
         * configured ad call.
         */
        val adapterIds = filtered.map { it.id }.toSet()
        return CacherComponents(
            configuration = configuration,
            priceDiscovery = priceDiscovery,
            adapterFactories = adapterFactories.filterKeys { adapterIds.contains(it) },
            retriever = retriever,
            timeoutGraceEmaStore = TimeoutGraceStore(stateStore, adUnitId)
        )
    }

    /**
     * Returns the cached [PriceDiscovery] if neither the config nor the floor prices changed,
     * otherwise creates a new instance and caches it.
     *
     * When the strategy's state family changes, the old discovery's state is cleared.
     */
    private fun getOrCreateDiscovery(
        adUnitId: String,
        pdConfig: PriceDiscoveryConfig,
        floorPrices: Map<String, BigDecimal>
    ): PriceDiscovery {
        val existing = discoveryCache[adUnitId]
        // Map equality compares each BigDecimal with equals, which counts scale. A floor changing
        // from 1.0 to 1.00 therefore counts as a change and causes a rebuild.
        if (existing != null && existing.config == pdConfig && existing.floorPrices == floorPrices) {
            return existing.discovery
        }

        // A null here means this is the first build for the ad unit, so nothing is logged or
        // cleared.
        val oldStrategy = existing?.config?.strategy
        if (oldStrategy != null) {
            logDebug("adUnit=$adUnitId priceDiscovery: config changed, rebuilding")
        }
        // The state is cleared only when the state family differs. When two strategies share a
        // family, the old discovery's state is not cleared on rebuild.
        if (oldStrategy != null &&
            oldStrategy.stateFamily != pdConfig.strategy.stateFamily
        ) {
            logDebug("adUnit=$adUnitId priceDiscovery: state family changed ${oldStrategy.stateFamily} -> ${pdConfig.strategy.stateFamily}, clearing state")
            existing?.discovery?.clearState()
        }
        val discovery = createDiscovery(adUnitId, pdConfig, floorPrices)
        // The new entry replaces the old one, so the map keeps one discovery per ad unit.
        discoveryCache[adUnitId] = CachedDiscovery(pdConfig, discovery, floorPrices)
        return discovery
    }

    private fun createDiscovery(
        adUnitId: String,
        pdConfig: PriceDiscoveryConfig,
        floorPrices: Map<String, BigDecimal>
    ): PriceDiscovery {
        val inner = buildPriceDiscovery(adUnitId, pdConfig, floorPrices)
        return wrapWithPointLimit(pdConfig, inner)
    }

    private fun buildPriceDiscovery(
        adUnitId: String,
        pdConfig: PriceDiscoveryConfig,
        floorPrices: Map<String, BigDecimal>
    ): PriceDiscovery = when (pdConfig.strategy) {
        // Only FIXED uses the per-call floor prices directly, and it is given no stateStore.
        PriceDiscoveryStrategy.FIXED -> GenericFixedPriceDiscovery(
            bidFloors = pdConfig.bidFloors,
            floorPriceMap = floorPrices
        )

        PriceDiscoveryStrategy.DYNAMIC_SEARCH_POINTS -> {
            val points = pdConfig.searchPoints
                ?: error("DYNAMIC_SEARCH_POINTS strategy requires searchPoints")
            val defPrice = pdConfig.defaultPrice
                ?: error("DYNAMIC_SEARCH_POINTS strategy requires defaultPrice")
            // A null enableEmaFill100 is treated as false.
            GenericDynamicPriceDiscovery(
                points = points,
                defaultPrice = defPrice,
                adUnitId = adUnitId,
                stateStore = stateStore,
                enableEmaFill100 = pdConfig.enableEmaFill100 == true
            )
        }

        PriceDiscoveryStrategy.DYNAMIC_HYBRID -> {
            val hDC = pdConfig.hybridDynamicConfig
                ?: error("DYNAMIC_HYBRID strategy requires hDC config")
            buildHybridConfig(adUnitId, hDC, "hDC")
        }

        PriceDiscoveryStrategy.FIXED_HYBRID -> {
            val fHC = pdConfig.fixedHybridConfig
                ?: error("FIXED_HYBRID strategy requires fHC config")
            // A null triggerThreshold becomes 0.0.
            HybridFixedPriceDiscovery(
                hybridDynamic = buildHybridConfig(adUnitId, fHC.toHybridDynamicConfig(), "fHC"),
                triggerThreshold = fHC.triggerThreshold?.toDouble() ?: 0.0,
                floorsMap = floorPrices
            )
        }

        PriceDiscoveryStrategy.UNIVERSAL_HYBRID -> {
            val uHC = pdConfig.universalHybridConfig
                ?: error("UNIVERSAL_HYBRID strategy requires uHC config")
            // When snapPercentWide is null it falls back to snapPercent. For example, snapPercent
            // 2.0 with a null wide value gives 2.0 for both, and when both are null both are 0.0.
            val snap = uHC.snapPercent ?: 0.0
            HybridUniversalPriceDiscovery(
                hybridDynamic = buildHybridConfig(adUnitId, uHC.toHybridDynamicConfig(), "uHC"),
                snapPercent = snap,
                snapPercentWide = uHC.snapPercentWide ?: snap,
                fixedSearchDepthOnNoFill = uHC.fixedSearchDepthOnNoFill ?: 0,
                floorsMap = floorPrices
            )
        }
    }

    /**
     * Wraps [inner] with the configured point limit. Fixed strategies
     * (FIXED, FIXED_HYBRID) are returned unwrapped.
     */
    private fun wrapWithPointLimit(
        pdConfig: PriceDiscoveryConfig,
        inner: PriceDiscovery
    ): PriceDiscovery {
        // A null pointLimit skips wrapping for every strategy. For example, DYNAMIC_HYBRID with
        // limit 5 becomes WaterfallCeilingDiscovery(inner, 5).
        val limit = pdConfig.pointLimit ?: return inner
        val isFixed = pdConfig.strategy in fixedDiscoveryTypes
        if (isFixed) return inner
        return WaterfallCeilingDiscovery(inner, limit)
    }

    /**
     * Every field checked with error() must be non-null, or building fails. farSearchDepthPercent,
     * farSearchPoints and outlierProtectionRatio are passed through as they are, even when null.
     * name is only used to label the error message.
     */
    private fun buildHybridConfig(
        adUnitId: String,
        hDC: HybridDynamicConfig,
        name: String
    ): HybridDynamicPriceDiscovery = HybridDynamicPriceDiscovery(
        coldStartMode = HybridDynamicPriceDiscovery.ColdMode.from(hDC.coldStartMode),
        coldPinnedPrice = hDC.coldPinnedPrice?.toDouble()
            ?: error("hybrid price discovery requires $name.p"),
        emaFillTarget = hDC.emaFillTarget?.toDouble()
            ?: error("hybrid price discovery requires $name.eA"),
        aggressionPercent = hDC.aggressionPercent?.toDouble()
            ?: error("hybrid price discovery requires $name.a"),
        emaFillsToFarSearch = hDC.emaFillsToFarSearch?.toInt()
            ?: error("hybrid price discovery requires $name.eF"),
        farSearchPinnedPrice = hDC.farSearchPinnedPrice?.toDouble()
            ?: error("hybrid price discovery requires $name.sFP"),
        farSearchDepthPercent = hDC.farSearchDepthPercent,
        farSearchPoints = hDC.farSearchPoints,
        learningRate = hDC.learningRate?.toDouble()
            ?: error("hybrid price discovery requires $name.lR"),
        priceSnapPercent = hDC.priceSnapPercent?.toDouble()
            ?: error("hybrid price discovery requires $name.pS"),
        outlierProtectionRatio = hDC.outlierProtectionRatio,
        adUnitId = adUnitId,
        stateStore = stateStore
    )

    /**
     * An empty list gives NoPriorityFilter, and any other list is handed to PriorityFilter in its
     * given order.
     */
    private fun createPriorityFilter(priorityNetworks: List<String>): AdapterFilter =
        if (priorityNetworks.isEmpty()) {
            NoPriorityFilter()
        } else {
            PriorityFilter(priorityNetworks)
        }

    /**
     * A null loadTimeout or maxAgeSeconds falls back to the value in AdCall.defaults.
     */
    private fun buildAdCall(adCall: AdCallConfig): AdCall = AdCall(
        id = adCall.id,
        floorPriceStrategy = buildPriceFloor(adCall),
        defaultLoadTimeout = adCall.loadTimeout ?: AdCall.defaults.defaultLoadTimeout,
        defaultMaxAge = adCall.maxAgeSeconds
            ?.toDuration(DurationUnit.SECONDS)
            ?: AdCall.defaults.defaultMaxAge,
        waterfallPricing = parseWaterfallCpms(adCall)
    )

    /** Builds the dynamic or fixed floor strategy based on whether the config carries a fixed value. */
    private fun buildPriceFloor(adCall: AdCallConfig): FloorStrategy = adCall.floorPrice
        ?.let { FloorStrategy.FixedFloor(it) }
        ?: FloorStrategy.DynamicFloor

    /** Deserializes the static waterfall CPM array from the [AdCallConfig] dynamic fields, if present. */
    private fun parseWaterfallCpms(adCall: AdCallConfig): WaterfallPricing? {
        // A missing or blank entry returns null before any parsing is attempted.
        val json = adCall.dynamicFields["wCPs"]
            ?.takeIf { it.isNotBlank() }
            ?: return null
        // A parse failure, a null result or an empty list all end up as null, so one malformed
        // entry never throws here. For example, a JSON array [0.5, 1.2] becomes PricePoints of 0.5
        // and 1.2 as BigDecimal.
        val values: List<Double>? = runCatching {
            JsonProvider.parser().fromJson(listDoubleType, json) as List<Double>?
        }.getOrNull()?.takeIf { it.isNotEmpty() }
        return values?.let { v -> WaterfallPricing.PricePoints(v.map { p -> p.toBigDecimal() }) }
    }

    companion object {
        private val listDoubleType = z_2.j(
            List::class.java,
            Double::class.javaObjectType
        )
        /**
         * Used by wrapWithPointLimit to decide which strategies are never wrapped.
         */
        private val fixedDiscoveryTypes = setOf(
            PriceDiscoveryStrategy.FIXED,
            PriceDiscoveryStrategy.FIXED_HYBRID
        )
    }

    /**
     * Adapts the shared PriceStorage to the EmaStore interface, under a key specific to one ad
     * unit.
     */
    private class TimeoutGraceStore(
        private val stateStore: PriceStorage,
        adUnitId: String
    ) : TimeoutGraceEma.EmaStore {
        /**
         * The key is computed once, when the store is constructed.
         */
        private val graceKey = PriceStorage.KEYS.timeoutGraceKey(adUnitId)
        override fun save(d: Double) {
            // The value is stored as its decimal string form.
            stateStore.putString(graceKey, d.toString())
        }
        /**
         * Returns null when nothing is stored or when the stored text is not a valid number.
         */
        override fun load(): Double? = stateStore.getString(graceKey)?.toDoubleOrNull()
    }
}
