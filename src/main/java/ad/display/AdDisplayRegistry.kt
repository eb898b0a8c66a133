/*
 * Creates the display strategy for an ad unit from its strategy config, or returns null when it
 * can't.
 */
package ad.display

import ads.mediation.AdUnit2
import androidx.annotation.RestrictTo
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface AdDisplayRegistry {

  fun createDisplayStrategy(
    adUnit: AdUnit2,
    displayStrategyConfig: NavidAdConfig.DisplayStrategyConfig,
  ): AdDisplayStrategy?
}
