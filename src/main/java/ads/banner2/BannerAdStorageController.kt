/*
 * Storage controller for banner ad units. It wraps each adapter in a ShownTimeTracker and orders
 * results with a comparator built on the connectivity observer. When a shown result is reported,
 * it emits an ad-closed lifecycle telemetry event.
 */
package ads.banner2

import ad.adapter.AdAdapter
import ads.banner.BannerAdAdapter
import ads.events.LifecycleTelemetry
import ads.mediation.AdUnit2
import app.ads.storage.AdStorageControllerImpl
import app.ads2.AppService
import adformat.siriusLogger as LogTags
import connectivity.ConnectivityObserver

class BannerAdStorageController(
    private val appServices: AppService,
    connectivityObserver: ConnectivityObserver,
    private val adUnit: AdUnit2,
) : AdStorageControllerImpl(adUnit) {
    /**
     * The factory narrows create to return the banner-specific controller.
     */
    interface Factory : AdStorageControllerImpl.Factory {
        override fun create(adUnit: AdUnit2): BannerAdStorageController
    }

    /**
     * One comparator per controller is created here, and the same instance is returned for every
     * sort.
     */
    private val connectivityTracker = AdUnitComparator(connectivityObserver)

    override fun createAdResult(adAdapter: AdAdapter): ShownTimeTracker {
        // The cast throws unless the adapter is a BannerAdAdapter, so only banner adapters may be
        // stored here.
        return ShownTimeTracker(adAdapter as BannerAdAdapter)
    }

    override fun getResultSorter() :AdUnitComparator {
        return connectivityTracker
    }

    override fun onAdResultShown(adAdapter: AdAdapter?, adShownTime: Long) {
        LogTags.info("$adUnit   Storage fireDismissedEvent(${adAdapter?.adapterName}, adShownTime=$adShownTime) - Entry")
        // Nothing is emitted if the adapter or its request context is null. The duration is
        // endTime minus bidTime; for example, a bid at 1000 and an end at 1800 give 800.
        adAdapter?.requestContext?.let { requestContext ->
            val payload = LifecycleTelemetry.buildEventPayload(
                eventId = "adp-ad-closed",
                adAdapter = adAdapter,
                durationMillis = requestContext.endTime - requestContext.bidTime
            )
            appServices.lifecycleTelemetry.emit(payload)
        }
        LogTags.info("$adUnit   Storage fireDismissedEvent() - Exit")
     }
}
