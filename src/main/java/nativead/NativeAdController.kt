/*
 * Controls showing and closing one native ad unit. show records a telemetry event and stores the
 * caller's listener, then finds the unit's result and passes it to its NativeAdAdapter with the
 * placeholder views wrapped in NativeAdViews. isReady and close look up the same result with
 * showAd2(false), while showing uses showAd2(true). A missing result or an empty view map is
 * reported on the main thread. close expires a result that has left the READY state, reprocesses
 * it, and clears the display listener.
 */
package nativead

import android.app.Activity
import android.view.View
import adformat.AdFormat2
import adformat.siriusLogger
import ad.display.AdDisplayController
import ad.display.AdDisplayRegistry
import ad.display.AdUnitResultProcessor
import app.ads.AdStateListener
import app.ads.storage.AdResultState
import app.ads2.AppService
import app.errors.SdkError
import app.errors.ShowError2
import ads.mediation.AdUnit2
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import adapters.NativeAdViews
import lifecycle2.LifecycleEventFactory

internal class NativeAdController(
    adDisplayRegistry: AdDisplayRegistry,
    adUnitResultProcessor: AdUnitResultProcessor,
    taskExecutorService: TaskExecutor,
    appServices: AppService,
    adUnit: AdUnit2
) : AdDisplayController(
    adDisplayRegistry,
    adUnitResultProcessor,
    taskExecutorService,
    appServices
), NativeAdControl {

    override val adUnit: AdUnit2

    init {
        this.adUnit = adUnit
    }

    /**
     * Show the ad on a given activity
     *
     * @param activity    the activity to overlay the ad
     * @param adPlaceHolderViews all placeholder views for the activity that hold the ad
     */
    private fun showAdInternal(activity: Activity, adPlaceHolderViews: Map<String, View>) {
        // A null result means there is no ad to show for this unit, so fireAdNotReady runs on the
        // main thread and nothing is displayed.
        val result = showAd2(true)
        if (result == null) {
            taskExecutorService.runOnMainThread { fireAdNotReady() }
            siriusLogger.debug("showAd() - Ad unit result null - Exit")
            return
        }

        // An empty view map is reported as a show failure with NO_NATIVE_VIEWS_GIVEN against the
        // found adapter, before any cast or display.
        if (adPlaceHolderViews.isEmpty()) {
            siriusLogger.debug("AdResult is null")
            taskExecutorService.runOnMainThread {
                onAdShowFailed(
                    result.adAdapter,
                    SdkError(ShowError2.NO_NATIVE_VIEWS_GIVEN)
                )
            }
            siriusLogger.debug("showAd() - Exit")
            return
        }

        val adAdapter: NativeAdAdapter = result.adAdapter as NativeAdAdapter
        val nativeAdViews = NativeAdViews(adPlaceHolderViews)

        // The block sends the will-show notice and passes this controller to the adapter as its
        // event listener; the result is finished with state DISPLAYED.
        finishAdUnitResult(result, {
            notifyAdWillShow(adAdapter)
            adAdapter.show(activity, this, nativeAdViews)
        }, AdResultState.DISPLAYED)
    }

    override fun close() {
        val result = showAd2(false)
        if (result == null) {
            return
        }

        // A READY result was never displayed, so close leaves its state unchanged and never calls
        // the adapter.
        if (result.state === AdResultState.READY) {
            siriusLogger.debug("closeAd() - Ad state is " + result.state + ", ad was not shown yet - Exit")
            return
        }

        result.state = AdResultState.EXPIRED
        adUnitResultProcessor.processAdUnitResult(adUnit, result)

        val adAdapter: NativeAdAdapter = result.adAdapter as NativeAdAdapter
        adAdapter.close()

        setDisplayListener(null)
    }

    override fun isReady(): Boolean {
        val result = showAd2(false)
        if (result == null) {
            return false
        }
        val adAdapter: NativeAdAdapter = result.adAdapter as NativeAdAdapter
        return adAdapter.isReady()
    }

    override fun show(
        activity: Activity,
        adsShowCallback: AdStateListener,
        adViews: Map<String, View>
    ) {
        siriusLogger.debugWithMarker(AdFormat2.fromAdUnits(adUnit), "show")

        appServices.lifecycleTelemetry
            .emit(LifecycleEventFactory.createEvent("api-ad-show", adUnit))

        setDisplayListener(adsShowCallback)
        showAdInternal(activity, adViews)
        siriusLogger.debug("show() - Exit")
    }
}
