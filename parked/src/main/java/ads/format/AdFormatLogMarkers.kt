/*
 * Maps an ad format to its AdFormatMarker log marker so that log lines can be tagged by format.
 * Formats without a branch here fall back to the COMMON marker.
 */
package ads.format

import app.logging.LogMarker
import adunit.AdFormat

fun AdFormat.logMarker(): LogMarker {
    return when (this) {
        AdFormat.BANNER -> AdFormatMarker.BANNER.logMarker
        AdFormat.NATIVE -> AdFormatMarker.NATIVE.logMarker
        AdFormat.MREC -> AdFormatMarker.MREC.logMarker
        AdFormat.REWARDED -> AdFormatMarker.REWARDED.logMarker
        AdFormat.INTERSTITIAL -> AdFormatMarker.INTERSTITIAL.logMarker
        AdFormat.SPLASH -> AdFormatMarker.SPLASH.logMarker
        else -> AdFormatMarker.COMMON.logMarker
    }
}
