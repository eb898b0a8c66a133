/*
 * Turns placement configuration into ready ad adapters. Each create method walks a list of adapter
 * configs and picks a factory for each through findFactory. It then builds an AdapterContext
 * holding a filter from filterFactory, and keeps only adapters that were created and carry no
 * adapterFilter. Configs with no factory or a null adapter are gathered into one warning, given at
 * most once per placement id because warnedConfigs is shared by all three methods. Filtered
 * adapters are logged and tracked through lifecycleTelemetry.
 */
package ads.adapter

import androidx.annotation.RestrictTo
import adapterfactory.AdAdapterFactorySpec
import adapterfactory.AdFilterFactory
import ads.events.createEvent
import ads.format.LogCategory
import ads.format.SiriusLogs
import ads.selection.AdFormat
import ads.selection.AdSelectors
import ads.type.AdSourceType
import app.logging.componentLogger
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.AdCallConfig
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig.AdConfigBase
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig.AdConfigGroup
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig.AdapterConfig
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig.PlacementConfig
import kotlin.time.DurationUnit
import logging.LogTags
import telemetry.LifecycleTelemetry

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class AdAdapterProvider(
    private val factories: Set<AdAdapterFactorySpec>?,
    private val defaultFactory: AdAdapterFactorySpec?,
    private val defaultBiddingFactory: AdAdapterFactorySpec?,
    private val rtbAdAdapterFactory: AdAdapterFactorySpec?,
    private val filterFactory: AdFilterFactory,
    private val lifecycleTelemetry: LifecycleTelemetry
) : AdAdapterFactory {
    /**
     * Placement ids already warned about; it grows by one per new id and is never cleared, so an
     * id warned by one method stays silent in the others.
     */
    private val warnedConfigs = mutableListOf<String>()

    /**
     * Builds one adapter the same way the two list methods do inline; createYieldAdapters wraps it
     * in a lambda so each call makes a fresh adapter and filter.
     */
    private fun createAdapter(
        adapterFactory: AdAdapterFactorySpec,
        publisherAdConfig: AdFormat,
        adapterConfig: AdapterConfig,
        adSelectorConfig: AdConfigBase
    ): AdAdapter? = adapterFactory.createAdapter(
        AdapterContext.FACTORY.create(
            publisherAdConfig,
            adapterConfig,
            adSelectorConfig,
            filterFactory.createFilter(adapterConfig)
        )
    )

    /**
     * Lookup order is the first match in factories (in set iteration order), then
     * defaultBiddingFactory, then rtbAdAdapterFactory. defaultFactory is returned without any
     * match check, so the result is null only when defaultFactory is null.
     */
    private fun findFactory(
        adapterConfig: AdapterConfig,
        implementation: AdSourceType
    ): AdAdapterFactorySpec? {
        val networkName = adapterConfig.adapterName
        factories?.forEach {
            if (it.isMatchingFactory(networkName, implementation)) return it
        }
        defaultBiddingFactory?.apply {
            if (isMatchingFactory(networkName, implementation)) return this
        }
        rtbAdAdapterFactory?.apply {
            if (isMatchingFactory(networkName, implementation)) return this
        }
        return defaultFactory
    }

    /**
     * Returns early for unfiltered adapters; otherwise sends an int-ad-request-filtered event with
     * the filter's short reason and the placement id.
     */
    private fun logFilteredAd(adapter: AdAdapter, adPlacementId: String) {
        val filter = adapter.adapterFilter ?: return
        lifecycleTelemetry.track(
            createEvent(
                "int-ad-request-filtered",
                adapter,
                filterReason = filter.filterReason,
                adPlacementInstanceId = adPlacementId
            )
        )
    }

    /**
     * Looks up the adapter list under the selector key in the placement's selectorConfigs; a
     * missing key returns an empty list before any factory is consulted.
     */
    override fun createAdapters(
        config: PlacementConfig,
        publisherAdConfig: AdFormat,
        adSelectors: AdSelectors,
        taskExecutorService: TaskExecutor
    ): List<AdAdapter> {
        SiriusLogs.logger.debug("getAdAdapters() - Entry")
        val adCallConfig = config.selectorConfigs[adSelectors.selectorKey] ?: run {
            SiriusLogs.logger.debug("No selector configuration")
            return emptyList()
        }

        // Warn about missing adapter implementation
        val missingAdapters = mutableListOf<String>()

        // mapNotNull keeps configuration order, and each labelled return drops just that config
        // and moves on to the next.
        val adAdapters = adCallConfig.adapters.mapNotNull { adapterConfig ->
            val factory = findFactory(adapterConfig, AdSourceType.fromAdapterType(adapterConfig.adapterType))
                ?: run {
                    missingAdapters.add(adapterConfig.displayName)
                    return@mapNotNull null
                }
            // The context takes adCallConfig, the selector entry found above, as its selector
            // config, whereas createBlockAdapters gets that config as a parameter.
            val adapter = factory.createAdapter(
                AdapterContext.FACTORY.create(
                    publisherAdConfig,
                    adapterConfig,
                    adCallConfig,
                    filterFactory.createFilter(adapterConfig)
                )
            ) ?: run {
                // A matched factory may still return null; that config is counted as missing too.
                missingAdapters.add(adapterConfig.displayName)
                return@mapNotNull null
            }

            // The adapter was created but is disabled; it is logged at info level, tracked against
            // the placement id and left out of the result.
            if (adapter.adapterFilter != null) {
                LogTags.componentLogger("adapters").info(
                    "${adapterConfig.displayName} adapter is disabled and therefore skipped. " +
                            "${adapter.adapterFilter?.message}"
                )

                logFilteredAd(adapter, config.id)
                return@mapNotNull null
            }

            adapter
        }
        // Example: if configs A and B on placement p1 both lack a factory, one warning lists [A,
        // B]; later calls for p1 from any method give no warning.
        if (!missingAdapters.isNullOrEmpty() && !warnedConfigs.contains(config.id)) {
            warnedConfigs += config.id
            SiriusLogs.logger.warn(
                LogCategory.COMMON.logMarker,
                "${config.id} is missing adapter implementations for: $missingAdapters"
            )
        }
        SiriusLogs.logger.debug("getAdAdapters(AdAdapters - $adAdapters) - Exit")
        return adAdapters
    }

    /**
     * Same steps as createAdapters, but the configs come from one block item and the selector
     * config is passed in, so there is no early empty return.
     */
    override fun createBlockAdapters(
        blockItemConfig: AdConfigGroup,
        config: PlacementConfig,
        publisherAdConfig: AdFormat,
        adSelectorConfig: AdConfigBase,
        taskExecutorService: TaskExecutor
    ): List<AdAdapter> {
        val missingAdapters = mutableListOf<String>()

        val adapters = blockItemConfig.adapters.mapNotNull { adapterConfig ->
            val factory = findFactory(adapterConfig, AdSourceType.fromAdapterType(adapterConfig.adapterType))
                ?: run {
                    missingAdapters.add(adapterConfig.displayName)
                    return@mapNotNull null
                }

            val adapter = factory.createAdapter(
                AdapterContext.FACTORY.create(
                    publisherAdConfig,
                    adapterConfig,
                    adSelectorConfig,
                    filterFactory.createFilter(adapterConfig)
                )
            ) ?: run {
                missingAdapters.add(adapterConfig.displayName)
                return@mapNotNull null
            }

            if (adapter.adapterFilter != null) {
                LogTags.componentLogger("adapters").info(
                    "${adapterConfig.displayName} adapter is disabled and therefore skipped. " +
                            "${adapter.adapterFilter?.message}"
                )

                logFilteredAd(adapter, config.id)
                return@mapNotNull null
            }

            adapter
        }
        if (!missingAdapters.isNullOrEmpty() && !warnedConfigs.contains(config.id)) {
            warnedConfigs += config.id
            SiriusLogs.logger.warn(
                LogCategory.COMMON.logMarker,
                "${config.id} is missing adapter implementations for: $missingAdapters"
            )
        }
        return adapters
    }

    /**
     * Returns builders rather than adapters: each map value creates a new adapter every time it is
     * invoked. One adapter per config is still built here to check that creation succeeds and is
     * not filtered, and that probe adapter is not kept.
     */
    override fun createYieldAdapters(
        config: PlacementConfig,
        publisherAdConfig: AdFormat,
        adCallConfigs: List<AdCallConfig>
    ): Map<String, () -> AdAdapter?> {
        SiriusLogs.logger.debug("getAdAdapterFactoriesForYo() - Entry")

        // Warn about missing adapter implementation
        val missingAdapters = mutableListOf<String>()

        val adapterFactories = mutableMapOf<String, () -> AdAdapter?>()

        // Every yield config shares this single AdConfigBase built from the yield_optimizer
        // string.
        val adSelectorConfig = AdConfigBase("yield_optimizer")
        adCallConfigs.forEach { adCallConfig ->
            adCallConfig.toAdConfig().apply {
                // A config with a blank display name is skipped and counted as missing; its entry
                // in the warning text is that blank name.
                if (displayName.isBlank()) {
                    missingAdapters += displayName
                    return@forEach
                }

                val adapterFactory = findFactory(this, AdSourceType.fromAdapterType(adapterType))
                if (adapterFactory == null) {
                    missingAdapters += displayName
                    return@forEach
                }

                // The lambda captures this AdapterConfig, so each later call rebuilds an adapter
                // from the same config with a new filter.
                var fact = { createAdapter(adapterFactory, publisherAdConfig, this, adSelectorConfig) }
                val adapter = fact.invoke() ?: run {
                    missingAdapters += displayName
                    return@forEach
                }
                // Filtered adapters are logged at warn level here, against info level in the two
                // list methods.
                if (adapter.adapterFilter != null) {
                    LogTags.componentLogger("adapters").warn(
                        "$displayName adapter is disabled and therefore skipped. " +
                                "${adapter.adapterFilter?.message}"
                    )

                    logFilteredAd(adapter, config.id)
                    return@forEach
                }

                // Display names are the keys, so if two valid configs share a name, the later one
                // replaces the earlier.
                adapterFactories[displayName] = fact
            }
        }
        if (!missingAdapters.isNullOrEmpty() && !warnedConfigs.contains(config.id)) {
            warnedConfigs += config.id
            SiriusLogs.logger.warn(
                LogCategory.COMMON.logMarker,
                "${config.id} is missing adapter implementations for: $missingAdapters"
            )
        }
        SiriusLogs.logger.debug("getAdAdapterFactoriesForYo(adCallIds=${adapterFactories.keys}) - Exit")
        return adapterFactories
    }

    /**
     * Maps yield call fields onto an AdapterConfig across differing names: callId becomes
     * adapterVersionId, placementId becomes adapterInstanceId, groupName becomes placementId and
     * adUnitKey becomes adPlacementKey.
     */
    private fun AdCallConfig.toAdConfig(): AdapterConfig {
        // Converts the timeout to whole seconds, so 2500 ms becomes 2; a null timeout leaves
        // adapterTimeout null.
        val sec = timeout?.toInt(DurationUnit.SECONDS)
        return AdapterConfig(
            adapterVersionId = callId,
            adapterName = networkName,
            adapterInstanceId = placementId,
            placementId = groupName,
            isBidding = isBidding,
            adapterTimeout = sec,
            targetKeys = targetKeys,
            parameters = parameters,
            payload = payload,
            sessionId = sessionId,
            adPlacementKey = adUnitKey,
            isBlocked = isBlocked,
            adapterType = adapterType
        )
    }
}
