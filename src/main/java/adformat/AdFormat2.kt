/*
 * Resolves the logging marker for an ad unit: each constant holds a marker fetched by name from
 * MarkerRegistry, and fromAdUnits maps the unit's ad type through toLogMarker.
 */
package adformat

import ads.mediation.AdUnit2
import app.logging.Marker
import app.logging.MarkerRegistry

enum class AdFormat2(val logMarker: Marker) {
  COMMON(MarkerRegistry.getMarker("COMMON")),
  BANNER(MarkerRegistry.getMarker("BANNER")),
  REWARDED(MarkerRegistry.getMarker("REWARDED")),
  NATIVE(MarkerRegistry.getMarker("NATIVE")),
  MREC(MarkerRegistry.getMarker("MREC")),
  INTERSTITIAL(MarkerRegistry.getMarker("INTERSTITIAL")),
  SPLASH(MarkerRegistry.getMarker("SPLASH")),
  AUTO_NEWS(MarkerRegistry.getMarker("AUTONEWS")),
  ;

  companion object {
    fun fromAdUnits(adUnits: AdUnit2?): Marker =
      if (adUnits == null) {
        COMMON.logMarker
      } else {
        // A null adType, like a null unit, falls back to the COMMON marker.
        adUnits.adType?.toLogMarker() ?: COMMON.logMarker
      }
  }
}
