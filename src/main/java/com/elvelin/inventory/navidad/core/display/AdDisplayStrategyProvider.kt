/*
 * Builds the AdDisplayStrategy for one ad unit from its display strategy config. BEST_RANK wraps
 * the controller that the registry returns for that unit in a BestRankDisplayStrategy.
 */
package com.elvelin.inventory.navidad.core.display

import ad.display.AdDisplayRegistry
import ad.display.AdDisplayStrategy
import ad.display.BestRankDisplayStrategy
import ads.mediation.AdUnit2
import ads.registry.ControllerRegistry
import adformat.siriusLogger
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig

internal class AdDisplayStrategyProvider(private val adStorageControllerRegistry: ControllerRegistry) :
    AdDisplayRegistry {
    override fun createDisplayStrategy(
        adUnit: AdUnit2,
        displayStrategyConfig: NavidAdConfig.DisplayStrategyConfig
    ): AdDisplayStrategy? {

        val displayStrategyName = displayStrategyConfig.id
        // The config id is matched against enum names, not the id property. An unresolved id is
        // logged at debug level and yields null.
        return when (AdDisplayStrategies.fromName(displayStrategyName)) {
            AdDisplayStrategies.BEST_RANK -> BestRankDisplayStrategy(adStorageControllerRegistry.getController(adUnit))
            else -> {
                siriusLogger.debug("No display strategy received.")
                null
            }
        }
    }
}
