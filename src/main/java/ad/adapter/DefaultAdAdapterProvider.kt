/*
 * Turns ad unit configuration into ad adapters by matching each adapter config to an
 * AdapterFactory. Each adapter is built with a CreationContext holding the publisher, adapter and
 * selector configs plus filters from the filter source. All three entry points run the same loop
 * over the configs. A config with no factory, or whose factory returns null, is recorded as
 * missing; an adapter with a filter reason is reported through lifecycle telemetry and dropped;
 * the rest are kept. Missing implementations are warned about once per ad unit id for the
 * provider's lifetime.
 */
package ad.adapter

import ad.kind.AdService
import adformat.siriusLogger
import ads.config.toNavidAdConfig
import ads.events.LifecycleTelemetry
import adformat.AdFormat2
import app.logging.collectionLogger
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.AdCallConfig
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import lifecycle2.LifecycleEventSink
import timber.log.Timber
import mediation.AdapterFactory
import mediation.AdapterFilterSource
import ad.selection.AdUnitSpec
import ad.selection.MediationType

/**
 * The factories set is searched before the three single factories; filterFactory supplies
 * per-adapter filters and lifecycleTelemetry receives filtered-adapter events.
 */
class DefaultAdAdapterProvider(
    private val factories: Set<AdapterFactory>?,
    private val defaultFactory: AdapterFactory?,
    private val defaultBiddingFactory: AdapterFactory?,
    private val rtbAdAdapterFactory: AdapterFactory?,
    private val filterFactory: AdapterFilterSource,
    private val lifecycleTelemetry: LifecycleEventSink,
) : AdAdapterProvider {

    /**
     * Ad unit ids already warned about, shared by all three methods, so a warning from one path
     * silences the same unit id in the others.
     */
    private val loggedMissingConfigs = mutableListOf<String>()

    /**
     * Returns builders keyed by adProviderId rather than adapters; if two configs share an id, the
     * later accepted builder replaces the earlier one.
     */
    override fun getYieldAdapterFactories(
        config: NavidAdConfig.AdUnitConfig,
        publisherAdConfig: AdUnitSpec,
        adCallConfigs: List<AdCallConfig>
    ): MutableMap<String, () -> AdAdapter?> {
        Timber.collectionLogger(null).debug("getAdAdapterFactoriesForYo() - Entry")

        val missingAdapterIds = mutableListOf<String>()
        val adapterFactories = mutableMapOf<String, () -> AdAdapter?>()
        // Every yield adapter is created against this fixed selector config instead of one taken
        // from the ad unit.
        val adSelectorConfig = NavidAdConfig.AdSelectorConfig(id = "yield_optimizer")

        adCallConfigs.forEach { adCall ->
            val adapterConfig = adCall.toNavidAdConfig()
            val adCallId = adapterConfig.adProviderId
            // The blank id itself goes into the missing list, so the warning can show an empty
            // entry.
            if (adCallId.isBlank()) {
                missingAdapterIds.add(adapterConfig.adProviderId)
                return@forEach
            }

            // Because findFactory falls back to defaultFactory, this is null only when nothing
            // matches and defaultFactory is also null.
            val factory = findFactory(adapterConfig, AdService.fromName(adapterConfig.factoryImplementation))
            if (factory == null) {
                missingAdapterIds.add(adapterConfig.adProviderId)
                return@forEach
            }

            // Each call of this lambda builds a new adapter and fetches filters again from
            // filterFactory.
            val adapterFactory = {
                factory.createAdapter(
                    CreationContext.create(
                        publisherAdConfig,
                        adapterConfig,
                        adSelectorConfig,
                        filterFactory.getFilters(adapterConfig)
                    )
                )
            }

            // A probe adapter is built once to check that creation succeeds and that it is not
            // filtered. It is then discarded, and only the lambda is stored.
            val adapter = adapterFactory()
            if (adapter == null) {
                missingAdapterIds.add(adapterConfig.adProviderId)
                return@forEach
            }

            // This path logs skipped adapters at debug level, while the block and selector paths
            // use info.
            if (adapter.getFilterReason() != null) {
                siriusLogger.debug("${adapterConfig.adProviderId} adapter is disabled and therefore skipped. ${adapter.getFilterReason()?.message}")
                reportFilteredAdapter(adapter, config.id)
                return@forEach
            }
            // Example: calls with ids "a" and a blank id, where "a" builds unfiltered, give a map
            // with the single key "a" and a warning listing the blank id.
            adapterFactories[adapterConfig.adProviderId] = adapterFactory
        }

        // Log and report missing adapter dependencies to prevent repetitive warnings
        if (missingAdapterIds.isNotEmpty() && !loggedMissingConfigs.contains(config.id)) {
            // Recording the id first keeps later calls for the same unit silent, even when
            // different adapters are missing then.
            loggedMissingConfigs.add(config.id)
            Timber.collectionLogger(null).warnWithMarker(AdFormat2.COMMON.logMarker, "${config.id} is missing adapter implementations for: $missingAdapterIds")
        }

        Timber.collectionLogger(null).debug("getAdAdapterFactoriesForYo(adCallIds=${adapterFactories.keys}) - Exit")
        return adapterFactories
    }

    override fun getBlockAdapters(
        blockItemConfig: NavidAdConfig.BlockItemConfig,
        config: NavidAdConfig.AdUnitConfig,
        publisherAdConfig: AdUnitSpec,
        adSelectorConfig: NavidAdConfig.AdSelectorConfig,
        taskExecutorService: TaskExecutor
    ): List<AdAdapter> {

        val missingAdapterIds = mutableListOf<String>()
        val adapters = mutableListOf<AdAdapter>()

        // Unlike the yield path there is no blank-id check, the caller's selector config is used,
        // and adapters are built eagerly and returned in config order.
        blockItemConfig.adAdapterConfigs.forEach { adapterConfig ->
            val factory = findFactory(adapterConfig, AdService.fromName(adapterConfig.factoryImplementation))
            if (factory == null) {
                missingAdapterIds.add(adapterConfig.adProviderId)
                return@forEach
            }

            val adapter = factory.createAdapter(
                CreationContext.create(
                    publisherAdConfig,
                    adapterConfig,
                    adSelectorConfig,
                    filterFactory.getFilters(adapterConfig)
                )
            )
            if (adapter == null) {
                missingAdapterIds.add(adapterConfig.adProviderId)
                return@forEach
            }
            if (adapter.getFilterReason() != null) {
                siriusLogger.info("${adapterConfig.adProviderId} adapter is disabled and therefore skipped. ${adapter.getFilterReason()?.message}")
                reportFilteredAdapter(adapter, config.id)
                return@forEach
            }
            adapters.add(adapter)
        }

        // Log and report missing adapter dependencies to prevent repetitive warnings
        if (missingAdapterIds.isNotEmpty() && !loggedMissingConfigs.contains(config.id)) {
            loggedMissingConfigs.add(config.id)
            Timber.collectionLogger(null).warnWithMarker(AdFormat2.COMMON.logMarker, "${config.id} is missing adapter implementations for: $missingAdapterIds")
        }

        return adapters
    }

    override fun getSelectorAdapters(
        config: NavidAdConfig.AdUnitConfig,
        publisherAdConfig: AdUnitSpec,
        adSelectors: MediationType,
        taskExecutorService: TaskExecutor
    ): List<AdAdapter> {
        Timber.collectionLogger(null).debug("getAdAdapters() - Entry")

        // The selector's systemName picks the config; when no entry exists the method returns an
        // empty list without any missing-adapter warning.
        val adSelectorConfig = config.adSelectorConfigs[adSelectors.systemName]
        if (adSelectorConfig == null) {
            Timber.collectionLogger(null).debug("No selector configuration")
            return emptyList()
        }

        val missingAdapterIds = mutableListOf<String>()
        val adapters = mutableListOf<AdAdapter>()

        adSelectorConfig.adAdapterConfigs.forEach { adapterConfig ->
            val factory = findFactory(adapterConfig, AdService.fromName(adapterConfig.factoryImplementation))
            if (factory == null) {
                missingAdapterIds.add(adapterConfig.adProviderId)
                return@forEach
            }

            val adapter = factory.createAdapter(
                CreationContext.create(
                    publisherAdConfig,
                    adapterConfig,
                    adSelectorConfig,
                    filterFactory.getFilters(adapterConfig)
                )
            )
            if (adapter == null) {
                missingAdapterIds.add(adapterConfig.adProviderId)
                return@forEach
            }
            if (adapter.getFilterReason() != null) {
                siriusLogger.info("${adapterConfig.adProviderId} adapter is disabled and therefore skipped. ${adapter.getFilterReason()?.message}")
                reportFilteredAdapter(adapter, config.id)
                return@forEach
            }
            adapters.add(adapter)
        }

        // Log and report missing adapter dependencies to prevent repetitive warnings
        if (missingAdapterIds.isNotEmpty() && !loggedMissingConfigs.contains(config.id)) {
            loggedMissingConfigs.add(config.id)
            Timber.collectionLogger(null).warnWithMarker(AdFormat2.COMMON.logMarker, "${config.id} is missing adapter implementations for: $missingAdapterIds")
        }

        Timber.collectionLogger(null).debug("getAdAdapters(AdAdapters - ${adapters}) - Exit")
        return adapters
    }

    /**
     * Resolution order: the first matching entry in factories, then defaultBiddingFactory, then
     * rtbAdAdapterFactory. Each is taken only if it matches sdkId and implementation; otherwise
     * defaultFactory is returned with no matching check.
     */
    private fun findFactory(
        config: NavidAdConfig.AdAdapterConfig,
        implementation: AdService
    ): AdapterFactory? {
        val sdkId = config.sdkId
        
        factories?.find { it.isMatchingFactory(sdkId, implementation) }?.let {
            return it
        }
        defaultBiddingFactory?.takeIf { it.isMatchingFactory(sdkId, implementation) }?.let {
            return it
        }
        rtbAdAdapterFactory?.takeIf { it.isMatchingFactory(sdkId, implementation) }?.let {
            return it
        }
        // Example: an sdkId no factory matches still gets defaultFactory, whose createAdapter may
        // then return null and mark the config missing.
        return defaultFactory
    }

    /**
     * Emits an "int-ad-request-filtered" event carrying the adapter, the reason's short
     * filterReason string and the ad unit id.
     */
    private fun reportFilteredAdapter(adapter: AdAdapter, configId: String) {
        // Nothing is emitted when the adapter reports no filter reason.
        val reason = adapter.getFilterReason() ?: return

        lifecycleTelemetry.emit(
            LifecycleTelemetry.buildEventPayload(
                "int-ad-request-filtered",
                adAdapter = adapter,
                filterReason = reason.filterReason,
                adUnitId = configId
            )
        )
    }
    
    private companion object
}
