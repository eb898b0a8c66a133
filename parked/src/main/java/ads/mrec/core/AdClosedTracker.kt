/*
 * Sends a telemetry event when a stored ad result is reported as shown. It works for one ad unit,
 * through the storage controller it extends. When the shown adapter has a request context, the
 * event is named "adp-ad-closed" and carries how long that request took.
 */
package ads.mrec.core

import androidx.annotation.RestrictTo
import ad.storage.AdStorageControllerImpl
import ads.adapter.AdAdapter
import com.elvelin.inventory.navidad.ads.events.AdapterTelemetryEvents
import app.service2.AppService
import com.elvelin.inventory.navidad.ads.unit.AdUnit2

/**
 * Handles logic which handles the closed of an ad when shown
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class AdClosedTracker(
    private val appServices: AppService,
    adUnit: AdUnit2
) : AdStorageControllerImpl(adUnit) {

    interface Factory {
        fun create(adUnit: AdUnit2): AdClosedTracker
    }

    override fun onAdResultShown(adAdapter: AdAdapter?,timestamp: Long) {
        if (adAdapter != null) {
            val requestResult = adAdapter.requestContext
            if (requestResult != null) {
                // The duration is endTime minus startTime, in those fields' units: a start of 1000
                // and an end of 1450 gives 450.
                appServices.lifecycleTelemetry.track(
                    AdapterTelemetryEvents.createEvent("adp-ad-closed", adAdapter, requestResult.endTime - requestResult.startTime)
                )
            }
        }
    }

}
