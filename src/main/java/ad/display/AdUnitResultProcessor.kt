/*
 * Receives an ad unit's chosen result, possibly null, for handling after display picks it.
 */
package ad.display

import app.ads.storage.AdUnitResult
import androidx.annotation.RestrictTo
import ads.mediation.AdUnit2

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface AdUnitResultProcessor {
  fun processAdUnitResult(adUnit: AdUnit2, adUnitResult: AdUnitResult?)
}
