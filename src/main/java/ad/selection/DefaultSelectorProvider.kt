/*
 * Builds selection pieces from backend config by delegating to three factories. Selectors come
 * from each entry in an ad unit's adSelectorConfigs that maps to a known MediationType, and ids
 * that do not map are skipped with a warning. Processor and stop-condition requests go straight to
 * their factory, and the selector and stop-condition methods add debug entry and exit logs.
 */
package ad.selection

import ad.adapter.AdAdapter
import adformat.getSiriusLogger
import ads.mediation.AdUnit2
import ads.selection2.AdSelectorProcessor
import app.loadpolicy.Condition2
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig

internal class DefaultSelectorProvider(
    private val adSelectorFactory: AdSelectorFactory,
    private val stopConditionFactory: StopConditionFactory,
    private val adSelectorProcessorFactory: AdProcessorFactory
) : SelectorProvider {

    /**
     * Each config value yields at least one selector or none, in the iteration order of the map's
     * values. The provider passes itself to the factory so the created selectors can call back
     * into it.
     */
    private fun buildAdSelectors(
        publisherAdConfig: AdUnitSpec,
        config: NavidAdConfig.AdUnitConfig,
        taskExecutorService: TaskExecutor
    ): List<AdSelectionStrategy> =
        config.adSelectorConfigs.values.mapNotNull { adConfig ->
            val selectorType = MediationType.fromName(adConfig.id)
            if (selectorType == null) {
                getSiriusLogger().warn("No adSelector registered for BE ids [beSelectorId: ${adConfig.id}]")
                null
            } else {
                adSelectorFactory.createSelector(
                    selectorType,
                    taskExecutorService,
                    config,
                    adConfig,
                    publisherAdConfig,
                    this
                )
            }
        }

    /**
     * Both processor methods pass a null result from the factory straight through. They differ
     * only in the config type and the factory method they use.
     */
    override fun getMediationProcessors(
        config: NavidAdConfig.BlockItemConfig,
        adUnit: AdUnit2,
        adAdapters: List<AdAdapter>,
        taskExecutorService: TaskExecutor
    ): List<AdSelectorProcessor>? =
        adSelectorProcessorFactory.createAdProcessorsFromConfig(config, adUnit, adAdapters, taskExecutorService)

    override fun getWaterfallProcessors(
        config: NavidAdConfig.AdSelectorConfig,
        adUnit: AdUnit2,
        adAdapters: List<AdAdapter>,
        taskExecutorService: TaskExecutor
    ): List<AdSelectorProcessor>? =
        adSelectorProcessorFactory.createAdProcessors(config, adUnit, adAdapters, taskExecutorService)

    override fun getStopConditions2(config: NavidAdConfig.AdSelectorConfig): List<Condition2> {
        getSiriusLogger().debug("getStopConditions() - Entry")

        // The factory always returns at least two conditions, because ForceStart is appended and
        // NoConfig is added when the config lists none.
        val stopConditions = stopConditionFactory.createStopConditions(config)

        getSiriusLogger().debug("getStopConditions(Selectors - $stopConditions) - Exit")

        return stopConditions
    }

    override fun getAdSelectors2(
        config: NavidAdConfig.AdUnitConfig,
        publisherAdConfig: AdUnitSpec,
        taskExecutorService: TaskExecutor
    ): List<AdSelectionStrategy> {
        getSiriusLogger().debug("getAdSelectors() - Entry")

        // An empty list comes back when no configured selector id is recognised.
        val adSelectors = buildAdSelectors(publisherAdConfig, config, taskExecutorService)

        getSiriusLogger().debug("getAdSelectors(Selectors - $adSelectors) - Exit")
        return adSelectors
    }
}
