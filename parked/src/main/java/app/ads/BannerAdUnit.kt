/*
 * Stores banner results for one ad unit. Stored results are ranked by a comparator built from the
 * connectivity observer, and each stored adapter is wrapped to carry its shown time. When a result
 * is reported shown, an ad-closed event is sent to lifecycle telemetry.
 */
package app.ads

import ad.storage.AdStorageControllerImpl
import adbanner.BannerAd2
import ads.adapter.AdAdapter
import androidx.annotation.RestrictTo
import app.service2.AppService
import connectivity.ConnectivityObserver
import events.createEvent
import logs.LogTags
import units.AdUnit2

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class BannerAdUnit(
    private val appServices: AppService,
    connectivityObserver: ConnectivityObserver,
    adUnit: AdUnit2
) : AdStorageControllerImpl(adUnit) {
    override val resultComparator =
        AdUnitComparator(connectivityObserver)

    override fun onAdResultShown(adAdapter: AdAdapter?, adShownTime: Long) {
        LogTags.debugLog.v("$adUnit   Storage fireDismissedEvent(${adAdapter?.adUnitId}, adShownTime=$adShownTime) - Entry")
        adAdapter?.let { adAdapter ->
            val requestContext = adAdapter.requestContext ?: return@let
            // Time on screen comes from the request context, e.g. start 1000 and end 4500 give
            // 3500; a null adapter or missing context skips the event entirely.
            val timeOnScreenMs = requestContext.endTime - requestContext.startTime
            val event = createEvent(
                "adp-ad-closed",
                adAdapter,
                timeOnScreenMs,
            )
            appServices.lifecycleTelemetry.track(event)
        }
        LogTags.debugLog.v("$adUnit   Storage fireDismissedEvent() - Exit")
    }

    override fun createAdResult(adAdapter: AdAdapter): ShownTimeAdapter {
        // Only BannerAd2 adapters may be stored here; any other adapter type fails this cast with
        // ClassCastException.
        return ShownTimeAdapter(adAdapter as BannerAd2)
    }

    interface Factory {
        fun create(adUnit: AdUnit2): BannerAdUnit
    }
}
