/*
 * Shows a splash ad for one ad unit. show2 stores the caller's callback, logs, sends an
 * "api-ad-show" telemetry event, then fetches the ad result. With no result, the not-ready notice
 * is posted on a background thread. Otherwise the result is completed as DISPLAYED with a task
 * that announces the show and tells the adapter to show, passing this display as the adapter's
 * event listener.
 */
package ads.splash

import android.app.Activity
import androidx.annotation.RestrictTo
import ads.callback.AdEventCallback
import ads.format.AdFormat
import ads.format.AdLogs
import ad.storage.AdResultState
import ads.unit.AdUnit2
import app.ads.display.AdDisplayController
import app.ads.display.AdDisplayRegistry
import app.ads.display.AdUnitResultProcessor
import app.service2.AppService
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import telemetry.events.TelemetryEvents

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal class SplashAdDisplay(
    adDisplayRegistry: AdDisplayRegistry,
    adUnitResultProcessor: AdUnitResultProcessor,
    taskExecutorService: TaskExecutor,
    appServices: AppService,
    override val adUnit: AdUnit2,
) : AdDisplayController(
    adDisplayRegistry,
    adUnitResultProcessor,
    taskExecutorService,
    appServices,
), AdDisplay {

    private fun displayAd(activity: Activity) {
        val adResult = fetchAdResult(true)
        if (adResult == null) {
            // A missing result ends the call here, and the caller hears of it only through
            // notifyAdNotReady, which runs off the calling thread.
            taskExecutor.runOnBackgroundThread { scheduleRetry(this) }
            AdLogs.logger().debug("showAd() - Ad unit result null - Exit")
            return
        }
        // The cast throws ClassCastException if the result holds an adapter that is not a
        // SplashAdAdapter.
        val splashAdAdapter = adResult.adAdapter as SplashAdAdapter
        completeAdUnitResult(
            adResult, Runnable { showAdAdapter(this, splashAdAdapter, activity) },
            AdResultState.DISPLAYED
        )
    }

    private fun scheduleRetry(display: SplashAdDisplay) {
        display.notifyAdNotReady()
    }

    private fun showAdAdapter(display: SplashAdDisplay, adAdapter: SplashAdAdapter, activity: Activity) {
        // The will-show notice comes before adapter.show, and this display is passed in as the
        // adapter's listener for later events.
        display.notifyAdWillShow(adAdapter)
        adAdapter.show(activity, display)
    }

    override fun show2(activity: Activity, callback: AdEventCallback) {
        AdLogs.logger().d(AdFormat.logMarkerFor(adUnit), "show")
        appServices.lifecycleTelemetry.send(TelemetryEvents.create("api-ad-show", adUnit))
        // The callback is stored before displayAd, so it is in place on both the not-ready path
        // and the displayed path.
        setShowCallback(callback)
        displayAd(activity)
        AdLogs.logger().debug("show() - Exit")
    }
}
