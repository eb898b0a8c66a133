/*
 * Assembles the per-ad-unit pieces a cacher needs out of a YieldOptimizerConfig. Ad-call configs
 * are first narrowed to those that have an adapter factory, and each one becomes an AdCall spec.
 * The cacher settings are mapped into an AdPoolConfig. A price-discovery strategy is then picked
 * by the config's type and may be wrapped in a waterfall call limit. Built strategies are kept in
 * a map keyed by adUnitId and reused while both the discovery config and the floor prices compare
 * equal. createYieldOptimizer is the only public entry point, and the strategies it builds share
 * the constructor's PriceStore.
 */
package ads.cache2

import ad.adapter.AdAdapter
import ads.cache.AdPoolConfig
import ads.cache.LoadMode
import ads.cache.NoFillConfig
import ads.config.DiscoveryStrategy
import ads.pricing.AdCall
import ads.pricing.AdMobDynamicPriceDiscovery
import ads.pricing.AdMobProPriceDiscovery
import ads.pricing.CallType
import ads.pricing.GenericDynamicPriceDiscovery
import ads.pricing.GenericFixedPriceDiscovery
import ads.pricing.InputExt
import ads.pricing.MediationGroup
import ads.pricing.PriceDiscoveryCallback
import ads.pricing.PriceStore
import ads.pricing.hybrid.HybridFixedPriceDiscovery
import ads.pricing.hybrid.HybridPriceDiscovery
import ads.pricing.hybrid.HybridUniversalPriceDiscovery
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.AdCallConfig
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.HybridDynamicConfig
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.PriceDiscoveryConfig
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.YieldOptimizerConfig
import java.lang.reflect.Type
import java.math.BigDecimal
import java.util.concurrent.ConcurrentHashMap
import json.adapters.MoshiHolder
import com.squareup.moshi.Types
import selection.AdCacheSelector
import selection.BestScoreSelector
import selection.PriorityNetworkSelector
import kotlin.time.Duration.Companion.seconds

class YieldOptimizerFactory(
    private val stateStore: PriceStore,
) {
    /** Tracks the input config used to build the cached discovery, for equality comparison. */
    private data class CachedDiscovery(
        val config: PriceDiscoveryConfig,
        val discovery: PriceDiscoveryCallback,
        val floorPrices: Map<String, BigDecimal>,
    )

    /**
     * Holds one entry per ad unit, which is overwritten on every rebuild, so an ad unit never has
     * two live strategies in this map at once.
     */
    private val discoveryCache = ConcurrentHashMap<String, CachedDiscovery>()

    /**
     * Each required hybrid field that is null fails with IllegalStateException, and the message
     * joins configKey and a field code; a missing price under "hDC" reports "hDC.p".
     * fillsToSwitch, targetFillRates and outlierZThreshold are passed on unchecked, possibly null.
     */
    private fun buildHybridStrategy(adUnitId: String, hybrid: HybridDynamicConfig, configKey: String): HybridPriceDiscovery {
        val coldMode = HybridPriceDiscovery.ColdMode.parse(hybrid.coldModeBehavior)

        val price = hybrid.price
            ?: error("hybrid price discovery requires $configKey.p")
        val emaAlpha = hybrid.emaAlpha
            ?: error("hybrid price discovery requires $configKey.eA")
        val adjustment = hybrid.adjustment
            ?: error("hybrid price discovery requires $configKey.a")
        val explorationFloors = hybrid.explorationFloors
            ?: error("hybrid price discovery requires $configKey.eF")
        val safeFloorPercent = hybrid.safeFloorPercent
            ?: error("hybrid price discovery requires $configKey.sFP")
        val learningRate = hybrid.learningRate
            ?: error("hybrid price discovery requires $configKey.lR")
        val priorStrength = hybrid.priorStrength
            ?: error("hybrid price discovery requires $configKey.pS")

        return HybridPriceDiscovery(
            coldMode = coldMode,
            price = price.toDouble(),
            emaAlpha = emaAlpha.toDouble(),
            adjustment = adjustment.toDouble(),
            nFloors = explorationFloors.toInt(),
            safeFloorPercent = safeFloorPercent.toDouble(),
            nFillsSwitch = hybrid.fillsToSwitch,
            targetFillRates = hybrid.targetFillRates,
            learningRate = learningRate.toDouble(),
            priorStrength = priorStrength.toDouble(),
            outlierZThreshold = hybrid.outlierZThreshold,
            adUnitId = adUnitId,
            stateStore = stateStore,
        )
    }

    /**
     * The when is exhaustive over DiscoveryStrategy, so adding a strategy value forces a branch
     * here. A missing sub-config throws instead of falling back to another strategy.
     */
    private fun buildDiscovery(adUnitId: String, pdConfig: PriceDiscoveryConfig, floorPrices: Map<String, BigDecimal>): PriceDiscoveryCallback = when (pdConfig.type) {
        DiscoveryStrategy.FIXED -> GenericFixedPriceDiscovery(pdConfig.adCallOrder, floorPrices)

        DiscoveryStrategy.DYNAMIC_SEARCH_POINTS -> {
            val searchPoints = pdConfig.searchPoints
                ?: error("DYNAMIC_SEARCH_POINTS strategy requires searchPoints")
            val defaultPrice = pdConfig.defaultPrice
                ?: error("DYNAMIC_SEARCH_POINTS strategy requires defaultPrice")
            GenericDynamicPriceDiscovery(searchPoints, defaultPrice, adUnitId, stateStore, pdConfig.penaltyBoxForced == true)
        }

        DiscoveryStrategy.DYNAMIC_HYBRID -> {
            val hybrid = pdConfig.hybridDynamicConfig
                ?: error("DYNAMIC_HYBRID strategy requires hDC config")
            buildHybridStrategy(adUnitId, hybrid, "hDC")
        }

        DiscoveryStrategy.FIXED_HYBRID -> {
            val fixedHybrid = pdConfig.fixedHybridConfig
                ?: error("FIXED_HYBRID strategy requires fHC config")
            HybridFixedPriceDiscovery(
                inner = buildHybridStrategy(adUnitId, fixedHybrid.toHybridDynamicConfig(), "fHC"),
                snapPercent = fixedHybrid.snapPercent?.toDouble() ?: 0.0,
                floorPrices = floorPrices,
            )
        }

        DiscoveryStrategy.UNIVERSAL_HYBRID -> {
            val uh = pdConfig.universalHybridConfig
                ?: error("UNIVERSAL_HYBRID strategy requires uHC config")
            HybridUniversalPriceDiscovery(
                inner = buildHybridStrategy(adUnitId, uh.toHybridDynamicConfig(), "uHC"),
                snapPercent = uh.snapPercent ?: 0.0,
                snapPercentWide = uh.snapPercentWide?.toDouble() ?: uh.snapPercent ?: 0.0,
                fixedSearchDepthOnNoFill = uh.fixedSearchDepthOnNoFill ?: 0,
                floorPrices = floorPrices,
            )
        }

        DiscoveryStrategy.ADMOB_PRO -> {
            val admobPro = pdConfig.adMobProConfig
                ?: error("ADMOB_PRO strategy requires aMPC config")
            // An empty mediation-group list is rejected the same way as a missing one.
            val mediationGroupsRaw = admobPro.mediationGroups?.takeIf { it.isNotEmpty() }
                ?: error("ADMOB_PRO strategy requires aMPC.mGs")
            // Each group needs its own pricePoint; the first group without one aborts the build
            // and names its id.
            val mediationGroups = mediationGroupsRaw.map { entry ->
                MediationGroup(id = entry.id, price = entry.pricePoint ?: error("mediation group '${entry.id}' requires pP"))
            }
            val innerSnap = admobPro.snapPercent?.toDouble() ?: 0.0
            val innerStrategy = HybridUniversalPriceDiscovery(
                inner = buildHybridStrategy(adUnitId, admobPro.toHybridDynamicConfig(), "aMPC"),
                snapPercent = innerSnap,
                snapPercentWide = admobPro.snapPercentWide?.toDouble() ?: innerSnap,
                fixedSearchDepthOnNoFill = admobPro.fixedSearchDepthOnNoFill ?: 0,
                floorPrices = mediationGroups.associate { it.id to it.price },
            )
            AdMobProPriceDiscovery(mediationGroups, innerStrategy)
        }
    }

    /**
     * The call limit is applied after the strategy is built, so it wraps the finished strategy.
     */
    private fun createDiscovery(adUnitId: String, pdConfig: PriceDiscoveryConfig, floorPrices: Map<String, BigDecimal>): PriceDiscoveryCallback {
        val strategy = buildDiscovery(adUnitId, pdConfig, floorPrices)
        return applyDiscoveryLimit(pdConfig, strategy)
    }

    /**
     * Builds the adapter priority filter based on config priority networks.
     * If priority networks are configured, filters to prefer those networks.
     * Otherwise, defaults to best score wins.
     */
    private fun createPriorityFilter(priorityNetworks: List<String>): AdCacheSelector = if (priorityNetworks.isEmpty()) {
        BestScoreSelector()
    } else {
        PriorityNetworkSelector(priorityNetworks)
    }

    private fun logDebug(message: String) {
        YieldOptimizerLog.info("CacherConfigurationFactory", message)
    }

    /**
     * Reuse needs both config and floorPrices equality; a change in either rebuilds the
     * discovery with the new values.
     */
    private fun getOrCreateDiscovery(adUnitId: String, pdConfig: PriceDiscoveryConfig, floorPrices: Map<String, BigDecimal>): PriceDiscoveryCallback {
        val cached = discoveryCache[adUnitId]
        // The config is compared with its own equals and the floor maps by content, so a changed
        // floor price for one ad call forces a full rebuild.
        if (cached != null && cached.config == pdConfig && cached.floorPrices == floorPrices) {
            return cached.discovery
        }

        // Non-null only when an entry exists whose config or floors differ from the new ones.
        val oldStrategy = cached?.config?.type
        if (oldStrategy != null) {
            logDebug("adUnit=$adUnitId priceDiscovery: config changed, rebuilding")
        }
        // The old strategy's state is reset only when the two strategy types belong to different
        // state families; within a family the rebuilt strategy gets the same adUnitId and store,
        // and the old state is left untouched.
        if (oldStrategy != null && oldStrategy.stateFamily != pdConfig.type.stateFamily) {
            logDebug("adUnit=$adUnitId priceDiscovery: state family changed ${oldStrategy.stateFamily} -> ${pdConfig.type.stateFamily}, clearing state")
            cached.discovery.reset()
        }

        // The new strategy replaces the cache entry only after createDiscovery returns, so a build
        // that throws keeps the previous entry.
        return createDiscovery(adUnitId, pdConfig, floorPrices).also {
            discoveryCache[adUnitId] = CachedDiscovery(pdConfig, it, floorPrices)
        }
    }

    /**
     * A placement "mGK" value that is absent or blank counts as missing; a non-text value makes
     * the cast throw. check then fails with the ids of every offending ad call at once.
     */
    private fun validateAdMobMediation(list: List<AdCallConfig>) {
        val missing = list
            .filter { config -> (config.placement["mGK"] as CharSequence?)?.isNotBlank() != true }
            .map { it.adCall }
        check(missing.isEmpty()) { "ADMOB_PRO strategy requires p.mGK on every ad call, missing on $missing" }
    }

    /**
     * ADMOB_PRO takes priority, so under that strategy a pricePoint on the ad call is not used as
     * a fixed price; otherwise a pricePoint means Fixed and its absence means Dynamic.
     */
    private fun resolveBidMode(adCall: AdCallConfig, strategy: DiscoveryStrategy): CallType {
        val floorPrice = adCall.pricePoint
        return when {
            strategy == DiscoveryStrategy.ADMOB_PRO -> CallType.AdMobPro
            floorPrice != null -> CallType.Fixed(floorPrice)
            else -> CallType.Dynamic
        }
    }

    /**
     * The "wCPs" placement value is parsed as a JSON number list, so "[1.5,0.8]" becomes AdMob
     * input [1.5, 0.8] as BigDecimal. A blank value, malformed JSON or an empty list all yield
     * null, because runCatching swallows parse errors.
     */
    private fun parseWaterfallPrices(adCall: AdCallConfig): InputExt? {
        val raw = (adCall.placement["wCPs"] as String?)?.takeIf { it.isNotBlank() }
            ?: return null
        val prices = runCatching { MoshiHolder.converter.fromJsonType<List<Double>>(doubleListType, raw) }.getOrNull()
            ?.takeIf { it.isNotEmpty() }
            ?: return null
        return InputExt.AdMob(prices.map { it.toBigDecimal() })
    }

    /**
     * A null timeout or max age falls back to the AdCall defaults; maxAgeSeconds is turned into a
     * Duration in seconds.
     */
    private fun buildAdCallSpec(adCall: AdCallConfig, strategy: DiscoveryStrategy) = AdCall(
        id = adCall.adCall,
        callType = resolveBidMode(adCall, strategy),
        loadTimeout = adCall.adapterLoadTimeout ?: AdCall.defaultLoadTimeout,
        maxAge = adCall.maxAgeSeconds?.seconds ?: AdCall.defaultMaxAge,
        inputExt = parseWaterfallPrices(adCall),
    )

    private companion object {
        // Boxed Double is used because Moshi needs a reference element type for List<Double>.
        private val doubleListType: Type = Types.newParameterizedType(List::class.java, Double::class.javaObjectType)

        private val passthroughStrategies = setOf(DiscoveryStrategy.FIXED, DiscoveryStrategy.FIXED_HYBRID, DiscoveryStrategy.ADMOB_PRO)
    }

    /**
     * Wrapping needs both a maxWaterfallCalls value and a non-passthrough type. DYNAMIC_HYBRID
     * with limit 3 returns AdMobDynamicPriceDiscovery(inner, 3), while FIXED with limit 3 returns
     * inner unchanged.
     */
    private fun applyDiscoveryLimit(pdConfig: PriceDiscoveryConfig, inner: PriceDiscoveryCallback): PriceDiscoveryCallback {
        val limit = pdConfig.maxWaterfallCalls ?: return inner
        // These strategies are not wrapped with the call limit.
        if (pdConfig.type in passthroughStrategies) return inner
        return AdMobDynamicPriceDiscovery(inner, limit)
    }

    /**
     * Creates a configured yield optimizer from domain configuration.
     */
    fun createYieldOptimizer(
        adUnitId: String,
        config: YieldOptimizerConfig,
        adapterFactories: Map<String, () -> AdAdapter?>,
        priorityNetworks: List<String>,
    ): CacherComponents {
        val strategy = config.priceDiscoveryConfig.type
        // Only ad calls whose id has an adapter factory get a spec, and mediation validation sees
        // only those ad calls.
        val eligibleAdCalls = config.adAdapterConfigs.filter { it.adCall in adapterFactories }
        if (strategy == DiscoveryStrategy.ADMOB_PRO) {
            validateAdMobMediation(eligibleAdCalls)
        }

        val adSpecs = eligibleAdCalls.map { buildAdCallSpec(it, strategy) }

        val resolvedConfig = run {
            val cacher = config.cacherConfig
            AdPoolConfig(
                adCalls = adSpecs,
                maxConcurrentAdCalls = cacher.maxConcurrentAdCalls,
                timeoutGrace = cacher.timeoutGraceSeconds.seconds,
                timeoutGraceSigma = cacher.timeoutGraceSigma,
                timeoutGraceEmaFactor = cacher.timeoutGraceEmaFactor,
                timeoutGraceEmaAlpha = cacher.timeoutGraceEmaAlpha ?: 0.3,
                notificationTimeout = cacher.callbackTimeoutSeconds?.seconds,
                adCacheCapacity = cacher.adCacheCapacity,
                noFill = NoFillConfig(cacher.sleepAfterNoFillsEpsilon, cacher.epsilon, cacher.sleepAfterNoFillsGeneric),
                minSettingFloorPriceThreshold = cacher.minSettingFloorPriceThreshold,
                updateOn = LoadMode.fromBackendValue(cacher.updateOn),
                ecpmUpdateCap = cacher.ecpmUpdateCap,
            )
        }

        // Floors come from all ad-call configs, including ones without a factory, so those still
        // take part in the cache equality check. If an id appears twice, toMap keeps the last
        // price.
        val floors: Map<String, BigDecimal> = config.adAdapterConfigs.mapNotNull { adCallConfig ->
            adCallConfig.pricePoint?.let { pp -> adCallConfig.adCall to pp }
        }.toMap()
        val priceDiscovery = getOrCreateDiscovery(adUnitId, config.priceDiscoveryConfig, floors)

        // Filter adapter factories to only those present in IDs
        val filteredFactories = adapterFactories.filterKeys { key -> adSpecs.any { it.id == key } }
        val adapterSelectionFilter = createPriorityFilter(priorityNetworks)
        // A new store object is made on each call, but it reads and writes the same key for a
        // given adUnitId, so saved EMA values carry over between calls.
        val emaStore = PersistedPriceCache(stateStore, adUnitId)
        return CacherComponents(resolvedConfig, priceDiscovery, filteredFactories, adapterSelectionFilter, emaStore)
    }
}
