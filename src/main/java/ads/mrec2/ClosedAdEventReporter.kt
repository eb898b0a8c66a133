/*
 * Emits an "adp-ad-closed" lifecycle telemetry payload when a shown ad result is reported. The
 * payload carries the adapter and the time from bid to end of its request context.
 */
package ads.mrec2

import ad.adapter.AdAdapter
import ads.events.LifecycleTelemetry
import ads.mediation.AdUnit2
import app.ads.storage.AdStorageControllerImpl
import app.ads2.AppService

class ClosedAdEventReporter(
    private val appServices: AppService,
    adUnit: AdUnit2,
) : AdStorageControllerImpl(adUnit) {
    override fun onAdResultShown(adAdapter: AdAdapter?, shownAt: Long) {
        // Without an adapter or request context, nothing is emitted.
        val requestContext = adAdapter?.requestContext ?: return
        appServices.lifecycleTelemetry.emit(
            LifecycleTelemetry.buildEventPayload(
                "adp-ad-closed",
                adAdapter,
                requestContext.endTime - requestContext.bidTime,
            ),
        )
    }

    interface Factory {
        fun create(adUnit: AdUnit2): ClosedAdEventReporter
    }
}
