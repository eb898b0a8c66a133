/*
 * Turns an ad unit's display-strategy config into a display strategy. It builds a best-rank
 * strategy from that unit's controller in the registry, or logs and returns null.
 */
package com.elvelin.inventory.navidad.core.display

import androidx.annotation.RestrictTo

import com.elvelin.inventory.navidad.o7.config.NavidAdConfig

import ads.format.SiriusLogs

import app.ads.display.AdDisplayRegistry
import app.ads.display.AdDisplayStrategy
import app.ads.display.BestRankDisplayStrategy

import ads.registry.AdControllerRegistry

import adunit.AdUnit

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class AdDisplayStrategyFactory(
    private val adStorageControllerRegistry: AdControllerRegistry,
) : AdDisplayRegistry {
    override fun findStrategy(
        adUnit: AdUnit,
        displayStrategyConfig: NavidAdConfig.DisplayStrategyConfig,
    ): AdDisplayStrategy? {
        // Only BEST_RANK produces a strategy, and each call builds a new one.
        return if (AdDisplayStrategies.fromValue(displayStrategyConfig.strategy) == AdDisplayStrategies.BEST_RANK) {
            BestRankDisplayStrategy(
                adStorageControllerRegistry.getController(adUnit),
            )
        } else {
            SiriusLogs.logger.debug("No display strategy received.")
            // Callers must handle null, which means no strategy applies to this unit.
            null
        }
    }
}
