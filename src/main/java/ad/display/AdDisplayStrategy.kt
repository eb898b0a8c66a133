package ad.display

import app.ads.storage.AdUnitResult
import androidx.annotation.RestrictTo
import com.elvelin.inventory.navidad.core.display.AdDisplayStrategies

/**
 * An `AdDisplayStrategy` selects which ad result of an ad unit is shown.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface AdDisplayStrategy {

  /**
   * The [AdDisplayStrategies] that this strategy implements.
   */
  val name: AdDisplayStrategies

  /**
   * The [AdUnitResult] to show for the given ad unit.
   */
  val adResult: AdUnitResult?
}
