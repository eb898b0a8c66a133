/*
 * Shows a splash ad. show2 logs the call, emits an "api-ad-show" lifecycle event for the ad unit,
 * registers the caller's listener, and then asks the base controller for an ad unit result. With
 * no result, it reports not-ready on the main thread and returns. Otherwise it finishes the result
 * as DISPLAYED and passes a task that signals will-show and hands the activity to the splash
 * adapter, with this controller as the adapter's event listener.
 */
package splash

import ad.display.AdDisplayController
import ad.display.AdDisplayRegistry
import ad.display.AdUnitResultProcessor
import adformat.AdFormat2
import adformat.siriusLogger
import app.ads.AdStateListener
import app.ads.storage.AdResultState
import app.ads2.AppService
import ads.mediation.AdUnit2
import android.app.Activity
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import lifecycle2.LifecycleEventFactory

class SplashAdController(
    adDisplayRegistry: AdDisplayRegistry,
    adUnitResultProcessor: AdUnitResultProcessor,
    taskExecutorService: TaskExecutor,
    appServices: AppService,
    override val adUnit: AdUnit2,
): AdDisplayController(
    adDisplayRegistry,
    adUnitResultProcessor,
    taskExecutorService,
    appServices
), SplashAdDisplay {
    private fun showSplashAd(activity: Activity) {
        val adUnitResult = showAd2(true)
        if (adUnitResult == null) {
            // The not-ready report is posted to the main thread instead of running inline on the
            // current thread.
            taskExecutorService.runOnMainThread { showFallback(this) }
            siriusLogger
                .debug("showAd() - Ad unit result null - Exit")
            return
        }

        val adAdapter = adUnitResult.adAdapter
        // The cast throws ClassCastException if the result's adapter is not a SplashAdapter.
        val splashAdapter = adAdapter as SplashAdapter
        // Display is not started directly: it is passed as a Runnable to finishAdUnitResult
        // together with the DISPLAYED state.
        finishAdUnitResult(
            adUnitResult,
            Runnable { displayAdOnActivity(this, splashAdapter, activity) },
            AdResultState.DISPLAYED
        )
    }

    override fun show2(
        activity: Activity,
        adsShowCallback: AdStateListener
    ) {
        siriusLogger
            .debugWithMarker(AdFormat2.fromAdUnits(adUnit), "show")
        appServices
            .lifecycleTelemetry.emit(
            LifecycleEventFactory
                .createEvent(
                    "api-ad-show",
                    adUnit
                )
        )
        // The listener is set before showSplashAd, which is the step that can fire not-ready or
        // display callbacks.
        setDisplayListener(adsShowCallback)
        showSplashAd(activity)
        siriusLogger.debug("show() - Exit")
    }

    companion object {
        private fun showFallback(controller: SplashAdController) {
            controller.fireAdNotReady()
        }

        private fun displayAdOnActivity(
            controller: SplashAdController,
            splashAdapter: SplashAdapter,
            activity: Activity
        ) {
            // Will-show is signalled before the adapter's show call, so it comes before any events
            // that the adapter raises.
            controller.notifyAdWillShow(splashAdapter)
            splashAdapter.show(activity, controller)
        }
    }
}
