package ads.adapter

import androidx.annotation.RestrictTo
import ads.selection.AdFormat
import ads.selection.AdSelectors
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.AdCallConfig
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig.AdConfigBase
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig.AdConfigGroup
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig.PlacementConfig

/**
 * Each method returns only adapters that could be built and are not filtered. createYieldAdapters
 * returns builders instead of adapters, so invoking an entry may create a new adapter each time
 * and may return null. taskExecutorService is passed through every create call but is not needed
 * to build the adapters.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface AdAdapterFactory {
    /**
     * @param config placement config
     * @param publisherAdConfig ad properties configured by publisher
     * @param adSelectors needed to look up the [AdConfigBase]
     * @return list of [AdAdapter]s in configuration order, empty if none were found
     */
    fun createAdapters(
        config: PlacementConfig,
        publisherAdConfig: AdFormat,
        adSelectors: AdSelectors,
        taskExecutorService: TaskExecutor
    ): List<AdAdapter>

    /**
     * Creates the [AdAdapter]s specified in the provided block item config. The order of the
     * adapters will be perserved, so their priority is determined by the order of them in the
     * block item config.
     */
    fun createBlockAdapters(
        blockItemConfig: AdConfigGroup,
        config: PlacementConfig,
        publisherAdConfig: AdFormat,
        adSelectorConfig: AdConfigBase,
        taskExecutorService: TaskExecutor
    ): List<AdAdapter>

    /**
     * Creates adapter factories for yield optimization from the given ad call configs, keyed by display name.
     */
    fun createYieldAdapters(
        config: PlacementConfig,
        publisherAdConfig: AdFormat,
        adCallConfigs: List<AdCallConfig>
    ): Map<String, () -> AdAdapter?>
}
