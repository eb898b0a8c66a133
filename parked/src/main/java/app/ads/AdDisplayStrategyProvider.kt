/*
 * Resolves a display strategy for one ad unit from its config: only the best-rank strategy name
 * yields a strategy, built from that unit's storage controller in the registry plus the config's
 * display and bid strategies, and any other value yields null.
 */
package app.ads

import adbanner.BestRankBannerConfig
import ads.registry.AdControllerRegistry
import androidx.annotation.RestrictTo
import app.ads.display.AdDisplayRegistry
import app.ads.display.AdDisplayStrategy
import com.elvelin.inventory.navidad.core.display.AdDisplayStrategies
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import logs.LogTags
import units.AdUnit2

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class AdDisplayStrategyProvider(
    private val adStorageControllerRegistry: AdControllerRegistry
) : AdDisplayRegistry {

    override fun findStrategy(adUnit: AdUnit2, displayStrategyConfig: NavidAdConfig.DisplayStrategyConfig): AdDisplayStrategy? {
        // The name is parsed by AdDisplayStrategies.fromString and the when has a single branch,
        // so a newly added strategy falls to null here until a case is written, with only a
        // verbose log line recording it.
        val adDisplayStrategy = when (AdDisplayStrategies.fromString(displayStrategyConfig.strategyName)) {
            AdDisplayStrategies.BEST_RANK -> {
                BestRankBannerConfig(
                    adStorageControllerRegistry.getController(adUnit),
                    displayStrategyConfig.displayStrategy,
                    displayStrategyConfig.bidStrategy
                ).also { adDisplayStrategy ->
                    LogTags.debugLog.d("$adUnit DisplayRegistry getAdDisplayStrategy: $adDisplayStrategy")
                }
            }

            else -> null.also {
                LogTags.debugLog.v("$adUnit DisplayRegistry getAdDisplayStrategy: null.")
            }
        }
        return adDisplayStrategy
    }
}
