/*
 * Declares three ways to get ad adapters from ad unit configuration. For yield optimization it
 * returns a map of string keys to adapter-building functions. For a block item or a mediation
 * selector type it returns ready-built lists, and those two variants also receive a task executor.
 */
package ad.adapter

import com.elvelin.inventory.navidad.core.common.TaskExecutor
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.AdCallConfig
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import ad.selection.AdUnitSpec
import ad.selection.MediationType

interface AdAdapterProvider {

    /**
     * Functions in the returned map may yield null, so callers must handle a failed build.
     */
    fun getYieldAdapterFactories(
        config: NavidAdConfig.AdUnitConfig,
        publisherAdConfig: AdUnitSpec,
        adCallConfigs: List<AdCallConfig>
    ): Map<String, () -> AdAdapter?>

    fun getBlockAdapters(
        blockItemConfig: NavidAdConfig.BlockItemConfig,
        config: NavidAdConfig.AdUnitConfig,
        publisherAdConfig: AdUnitSpec,
        adSelectorConfig: NavidAdConfig.AdSelectorConfig,
        taskExecutorService: TaskExecutor
    ): List<AdAdapter>

    fun getSelectorAdapters(
        config: NavidAdConfig.AdUnitConfig,
        publisherAdConfig: AdUnitSpec,
        adSelectors: MediationType,
        taskExecutorService: TaskExecutor
    ): List<AdAdapter>

}
