/*
 * Waits for an ad adapter's revenue data, emits a revenue telemetry event when an impression value
 * is present, then hands the adapter's ad info to a callback on the main thread. dispatchWithWait
 * launches a coroutine on the task executor scope and returns at once. The wait lasts up to 3000
 * ms for the first non-null revenue value, or a flat 2700 ms without a request context. The
 * context is read again after the wait, since it may have been set meanwhile.
 */
package adinfo

import ad.adapter.BaseAdAdapter
import ads.events.LifecycleTelemetry
import ads.mediation.AdType
import app.ads2.AppService
import app.logging.Logger2
import app.logging.inventoryLogger
import com.elvelin.sirius.api.AdInfo
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import timber.log.Timber

object AdInfoDispatcher {

private val supportedFormats: List<AdType> = listOf(
    AdType.BANNER, AdType.MREC, AdType.NATIVE
)

fun getLogger(): Logger2 {
    return createLogger()
}

fun getSupportedFormats(): List<AdType> {
    return supportedFormats
}

fun dispatchWithWait(
    appServices: AppService,
    adAdapter: BaseAdAdapter,
    postAdInfoEvent: (AdInfo) -> Unit
): Unit {
    appServices.taskExecutorService.scope.launch {
        // Wait for the revenue data to arrive, or give the ad a fixed grace period without a request context.
        if (adAdapter.requestContext != null) {
            // withTimeoutOrNull returns null on timeout instead of throwing, so a missing revenue
            // value only ends the wait and dispatch goes on.
            withTimeoutOrNull(3000L) {
                adAdapter.requestContext!!.revenueFlow.filterNotNull().first()
            }
        } else {
            delay(2700L)
        }
        val requestContext = adAdapter.requestContext
        if (requestContext == null) {
            getLogger().warn("AdInfo - dispatchWithWait() - RequestContext is missing!")
        }
        if (requestContext?.targetingData == null) {
            getLogger().warn("AdInfo - dispatchWithWait() - Revenue params are missing!")
        }
        val adInfo = adAdapter.adInfo
        // Missing targeting data only logs a warning above; the event needs just a context and an
        // impression value.
        if (requestContext != null && adInfo.adImpressionValue != null) {
            appServices.lifecycleTelemetry.emit(
                LifecycleTelemetry.buildEventPayload(
                    "adp-ad-revenue",
                    adAdapter,
                    includeAdInfo = true
                )
            )
        } else {
            getLogger().debug("No revenue data, skipping ad revenue event!")
        }
        // Runs whether or not the revenue event was emitted.
        appServices.taskExecutorService.runOnMainThread(Runnable {
            postAdInfoEvent(
                adInfo
            )
        })
    }
}

private fun createLogger(): Logger2 {
    return Timber.inventoryLogger("ad-info")
}
}
