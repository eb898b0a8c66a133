/*
 * Holds one log marker per ad format, each fetched by name from MarkerRegistry when the enum is
 * first loaded.
 */
package ads.format

import androidx.annotation.RestrictTo
import app.logging.LogMarker
import app.logging.MarkerRegistry
import adunit.AdUnit

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
enum class AdFormatMarker(
    val logMarker: LogMarker
) {
    COMMON(MarkerRegistry.getMarker("COMMON")),
    BANNER(MarkerRegistry.getMarker("BANNER")),
    REWARDED(MarkerRegistry.getMarker("REWARDED")),
    NATIVE(MarkerRegistry.getMarker("NATIVE")),
    MREC(MarkerRegistry.getMarker("MREC")),
    INTERSTITIAL(MarkerRegistry.getMarker("INTERSTITIAL")),
    SPLASH(MarkerRegistry.getMarker("SPLASH")),
    AUTO_NEWS(MarkerRegistry.getMarker("AUTONEWS")),;

    companion object {
        /**
         * A null unit or a unit with no format gives COMMON. Otherwise the format's marker from
         * logMarker() is used, and that falls back to COMMON for formats it does not list.
         */
        fun markerFor(adUnits: AdUnit?): LogMarker {
            return adUnits?.adFormat?.logMarker() ?: COMMON.logMarker
        }
    }
}
