/*
 * Maps a mediation AdType to the matching AdFormat2 marker; any type without its own branch gets
 * the COMMON marker.
 */
package adformat

import ads.mediation.AdType
import app.logging.Marker

fun AdType.toLogMarker(): Marker = when (this) {
  AdType.BANNER -> AdFormat2.BANNER.logMarker
  AdType.NATIVE -> AdFormat2.NATIVE.logMarker
  AdType.MREC -> AdFormat2.MREC.logMarker
  AdType.REWARDED -> AdFormat2.REWARDED.logMarker
  AdType.INTERSTITIAL -> AdFormat2.INTERSTITIAL.logMarker
  AdType.SPLASH -> AdFormat2.SPLASH.logMarker
  else -> AdFormat2.COMMON.logMarker
}
