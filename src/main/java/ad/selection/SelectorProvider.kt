/*
 * Contract for turning backend config into the parts of a selection: processors for a block item
 * or a selector, stop conditions for a selector, and selectors for an ad unit. The two processor
 * methods may return null, while the other two always return lists.
 */
package ad.selection

import ad.adapter.AdAdapter
import ads.mediation.AdUnit2
import ads.selection2.AdSelectorProcessor
import app.loadpolicy.Condition2
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig

interface SelectorProvider {
    fun getMediationProcessors(
        config: NavidAdConfig.BlockItemConfig,
        adUnit: AdUnit2,
        adAdapters: List<AdAdapter>,
        taskExecutorService: TaskExecutor
    ): List<AdSelectorProcessor>?

    fun getWaterfallProcessors(
        config: NavidAdConfig.AdSelectorConfig,
        adUnit: AdUnit2,
        adAdapters: List<AdAdapter>,
        taskExecutorService: TaskExecutor
    ): List<AdSelectorProcessor>?

    fun getStopConditions2(config: NavidAdConfig.AdSelectorConfig): List<Condition2>

    /**
     * The publisher-side AdUnitSpec and the executor are handed on to every selector that gets
     * built.
     */
    fun getAdSelectors2(
        config: NavidAdConfig.AdUnitConfig,
        publisherAdConfig: AdUnitSpec,
        taskExecutorService: TaskExecutor
    ): List<AdSelectionStrategy>
}
