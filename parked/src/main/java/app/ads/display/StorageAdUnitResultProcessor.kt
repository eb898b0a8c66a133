package app.ads.display

import ad.storage.AdResult
import androidx.annotation.RestrictTo
import ads.registry.AdControllerRegistry
import units.AdUnit2

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
open class StorageAdUnitResultProcessor(
  private val adStorageControllerRegistry: AdControllerRegistry
) : AdUnitResultProcessor {

  /**
   * Hands the result, null included, to the storage controller registered for this ad unit.
   */
  override fun processResult(adUnit: AdUnit2, adUnitResult: AdResult?) {
    adStorageControllerRegistry.getController(adUnit).onUpdateAdUnitResult2(adUnitResult)
  }
}
