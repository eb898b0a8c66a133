package app.ads.display

import ad.storage.AdResult
import androidx.annotation.RestrictTo
import units.AdUnit2

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface AdUnitResultProcessor {
  /**
   * A null result is accepted and passed on as is.
   */
  fun processResult(adUnit: AdUnit2, adUnitResult: AdResult?)
}
