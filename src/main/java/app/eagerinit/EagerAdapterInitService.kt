/*
 * Starts one long-lived coroutine on the app's task executor scope that waits for the ad provider
 * service and then handles every config state emission. For each config that asks for eager init,
 * it gathers adapter configs from the navid ad units (selector and block bin configs) and from
 * yield optimizer units. It then launches one child coroutine for each (sdkId,
 * factoryImplementation) pair not yet in the shared set, to resolve a factory and call
 * initializeSdk. A pair leaves the set again only when initializeSdk returns false, so a missing
 * factory or a thrown exception keeps it marked. Nothing happens until start is called.
 */
package app.eagerinit

import ad.kind.AdService
import ads.config.toNavidAdConfig
import adformat.getSiriusLogger
import ads.mediation.AdType
import android.content.Context
import app.ads2.AppService
import app.inventory.config.ConfigState
import com.elvelin.inventory.navidad.o7.config.AdapterInitType
import com.elvelin.inventory.navidad.o7.config.InventoryConfig
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import mediation.AdapterFactory
import java.util.concurrent.ConcurrentHashMap

/**
 * Eagerly initializes ad network SDKs as soon as an inventory config that asks for
 * eager adapter init is available. Each (SDK id, factory implementation) pair is
 * initialized once; pairs whose init was not attempted are retried on the next config.
 */
class EagerAdapterInitService(
    private val context: Context,
    private val appServices: AppService,
    private val factories: Set<AdapterFactory>?,
    private val defaultFactory: AdapterFactory?,
    private val defaultBiddingFactory: AdapterFactory?,
    private val rtbAdAdapterFactory: AdapterFactory?,
) {
    /**
     * Keys are added by the collector and removed from launched coroutines, which can run
     * concurrently, so a concurrent key set is used rather than a plain HashSet.
     */
    private val initializedNetworks: MutableSet<Pair<String, String>> = ConcurrentHashMap.newKeySet()
    /**
     * A plain flag, checked and set without locking, that makes later calls to start return
     * immediately.
     */
    private var started = false

    fun start() {
        if (started) return
        started = true

        appServices.taskExecutorService.scope.launch {
            // Wait until the ad provider service is ready before collecting config updates.
            appServices.adProviderService.awaitReady()

            // collect suspends this coroutine for as long as the flow keeps emitting; the
            // collector receives this coroutine's scope, so the per-network inits launch as its
            // children.
            appServices.configService.stateFlow
                .collect(EagerInitCollector(scope = this))
        }
    }

    /**
     * An inner class so that it can call the outer initializeNewNetworks and share
     * initializedNetworks.
     */
    private inner class EagerInitCollector(
        private val scope: CoroutineScope,
    ) : FlowCollector<ConfigState> {
        override suspend fun emit(value: ConfigState) {
            // A state without a config is skipped, and the collector waits for the next emission.
            val config = value.config ?: return

            // Only eagerly initialize SDKs when aIT == EAGER.
            if (config.adapterInitType != AdapterInitType.EAGER) {
                getSiriusLogger().debug("SDK_INIT: Eager adapter init disabled by config (aIT=${config.adapterInitType})")
                return
            }

            initializeNewNetworks(scope, config)
        }
    }

    private fun initializeNewNetworks(scope: CoroutineScope, config: InventoryConfig) {
        // The list can hold the same adapter several times, for example once per ad unit, so
        // deduplication happens below through the set.
        val adapterConfigs = collectAdapterConfigs(config)

        for ((adapterConfig, adType) in adapterConfigs) {
            val key = adapterConfig.sdkId to adapterConfig.factoryImplementation

            // add returns false for a pair already present. If sdkId "x" with implementation "y"
            // appears in two ad units, only the first occurrence launches, and it uses that
            // occurrence's adType.
            if (!initializedNetworks.add(key)) continue

            // Each pair gets its own coroutine, so a slow initializeSdk call does not hold up the
            // others or the config collection.
            scope.launch {
                try {
                    val factory = resolveFactory(adapterConfig)
                    if (factory == null) {
                        getSiriusLogger().debug(
                            "SDK_INIT: No factory for ${adapterConfig.sdkId}/${adapterConfig.factoryImplementation} - skipping eager init"
                        )
                        return@launch
                    }

                    getSiriusLogger().info(
                        "SDK_INIT: Eager init PROMPTED for ${adapterConfig.sdkId}/${adapterConfig.factoryImplementation}"
                    )

                    // Prefer the application context.
                    val applicationContext = context.applicationContext ?: context
                    val didAttemptInit = factory.initializeSdk(
                        applicationContext,
                        adapterConfig,
                        adType
                    )

                    // initializeSdk reports whether an attempt was made, not whether the SDK
                    // finished initializing.
                    if (didAttemptInit) {
                        getSiriusLogger().info(
                            "SDK_INIT: Eager init ATTEMPTED for ${adapterConfig.sdkId}/${adapterConfig.factoryImplementation}"
                        )
                    } else {
                        getSiriusLogger().debug(
                            "SDK_INIT: Eager init NOT ATTEMPTED for ${adapterConfig.sdkId}/${adapterConfig.factoryImplementation} - will retry on next config"
                        )
                        // Remove the key so the next config emission retries.
                        initializedNetworks.remove(key)
                    }
                } catch (e: Throwable) {
                    // After an exception the key stays in initializedNetworks, so this pair is not
                    // retried on later configs.
                    getSiriusLogger().error(e, "SDK_INIT: Eager init for ${adapterConfig.sdkId} threw: ${e.message}")
                }
            }
        }
    }

    /**
     * The first match wins, in this order: registered factories in set iteration order, then the
     * bidding default, then RTB. defaultFactory is returned without a match check and may be null.
     */
    private fun resolveFactory(adapterConfig: NavidAdConfig.AdAdapterConfig): AdapterFactory? {
        // The same AdService value is used for every isMatchingFactory check below.
        val adServiceType = AdService.fromName(adapterConfig.factoryImplementation)

        // 1. Try registered factories first
        factories?.forEach { factory ->
            if (factory.isMatchingFactory(adapterConfig.sdkId, adServiceType)) {
                return factory
            }
        }

        // 2. Try bidding default
        if (defaultBiddingFactory?.isMatchingFactory(adapterConfig.sdkId, adServiceType) == true) {
            return defaultBiddingFactory
        }

        // 3. Try RTB factory
        if (rtbAdAdapterFactory?.isMatchingFactory(adapterConfig.sdkId, adServiceType) == true) {
            return rtbAdAdapterFactory
        }

        // 4. Default fallback
        return defaultFactory
    }

    /**
     * Returns pairs in traversal order without deduplication: navid ad units first, then the yield
     * optimizer units.
     */
    private fun collectAdapterConfigs(config: InventoryConfig): List<Pair<NavidAdConfig.AdAdapterConfig, AdType>> {
        val configs = mutableListOf<Pair<NavidAdConfig.AdAdapterConfig, AdType>>()

        // Ad adapter configs from each ad unit's selector configs
        for (adUnit in config.navidAdConfig.adUnits) {
            val adType = adUnit.type
            for ((_, selectorConfig) in adUnit.adSelectorConfigs) {
                for (adapterConfig in selectorConfig.adAdapterConfigs) {
                    configs.add(adapterConfig to adType)
                }
                // Also collect from the block's bin configs
                selectorConfig.blockConfig?.blockConfigs?.forEach { binConfig ->
                    for (adapterConfig in binConfig.adAdapterConfigs) {
                        configs.add(adapterConfig to adType)
                    }
                }
            }
        }

        // YieldOptimizer configs
        for (adUnit in config.adUnits) {
            val adType = adUnit.toAdInfo().adType
            // continue skips an ad unit that has no yield optimizer config; an empty adapter list
            // simply adds nothing.
            for (adCallConfig in adUnit.yieldOptimizerConfig?.adAdapterConfigs ?: continue) {
                // The conversion gives yield optimizer entries the same AdAdapterConfig type, so
                // they share the dedup key and factory resolution.
                configs.add(adCallConfig.toNavidAdConfig() to adType)
            }
        }

        return configs
    }
}
