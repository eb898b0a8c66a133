/*
 * Forwards each result, null included, to the storage controller that the registry returns for the
 * ad unit, through that controller's onUpdateAdUnitResult2.
 */
package ad.display

import app.ads.storage.AdUnitResult
import androidx.annotation.RestrictTo
import ads.registry.ControllerRegistry
import ads.mediation.AdUnit2

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
open class AdUnitResultProcessorImpl(
  private val adStorageControllerRegistry: ControllerRegistry
) : AdUnitResultProcessor {

  override fun processAdUnitResult(adUnit: AdUnit2, adUnitResult: AdUnitResult?) {
    adStorageControllerRegistry.getController(adUnit).onUpdateAdUnitResult2(adUnitResult)
  }
}
