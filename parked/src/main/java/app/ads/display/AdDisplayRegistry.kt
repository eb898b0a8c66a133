package app.ads.display

import androidx.annotation.RestrictTo
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import units.AdUnit2

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface AdDisplayRegistry {

  /**
   * May return null, which callers treat as no ad to show.
   */
  fun findStrategy(
    adUnit: AdUnit2,
    displayStrategyConfig: NavidAdConfig.DisplayStrategyConfig,
  ): AdDisplayStrategy?
}
