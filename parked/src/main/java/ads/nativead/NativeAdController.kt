/*
 * Drives native ads for one ad unit. isAdReady, showAd2 and closeAd each fetch the stored ad
 * result and reach its adapter through a cast to NativeAdPresenter. showAd2 logs, tracks an
 * "api-ad-show" telemetry event and stores the callback before showWithViews runs. showWithViews
 * either reports failure on a background thread (no result, or an empty view map) or completes the
 * result as DISPLAYED with displayNativeAd as the action. closeAd marks a shown result EXPIRED,
 * processes it, closes the adapter and clears the callback.
 */
package ads.nativead

import ad.storage.AdResult
import ad.storage.AdResultState
import ads.callback.AdEventCallback
import ads.format.AdFormat
import ads.format.SiriusLogs
import ads.unit.AdUnit2
import android.app.Activity
import android.view.View
import androidx.annotation.RestrictTo
import app.ads.display.AdDisplayController
import app.ads.display.AdDisplayRegistry
import app.ads.display.AdUnitResultProcessor
import app.errors.SdkError
import app.errors.ShowErrorCode
import app.service2.AppService
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import sdk.ads.NativeAdViews
import telemetry.events.create

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP) class NativeAdController(
        adDisplayRegistry: AdDisplayRegistry,
        adUnitResultProcessor: AdUnitResultProcessor,
        taskExecutorService: TaskExecutor,
        appServices: AppService,
        private val adUnit: AdUnit2
) : AdDisplayController(
        adDisplayRegistry, adUnitResultProcessor, taskExecutorService, appServices
), AdDisplay {

    override fun getAdUnit() = adUnit

    override fun isAdReady(): Boolean {
        val adResult = fetchAdResult(false) ?: return false
        // The result's adapter must implement NativeAdPresenter, or this cast throws
        // ClassCastException.
        return (adResult.getAdAdapter() as NativeAdPresenter).isAdReady()
    }

    override fun showAd2(
            activity: Activity, callback: AdEventCallback,
            views: Map<String, View>
    ) {
        SiriusLogs.getLogger()
                .d(AdFormat.fromAdUnit(getAdUnit()), "show")

        getAppServices().getLifecycleTelemetry()
                .track(create(
                        "api-ad-show",
                        getAdUnit()
                ))

        // The callback is in place before showWithViews, so it is already set on every branch
        // there, including the early failure returns.
        setShowCallback(callback)

        showWithViews(activity, views)

        SiriusLogs.getLogger().debug("show() - Exit")
    }

    override fun closeAd() {
        val adResult = fetchAdResult(false) ?: return

        // A READY result has not been displayed, so closing it leaves its state, the adapter and
        // the callback untouched.
        if (adResult.getState() == AdResultState.READY) {
            SiriusLogs.getLogger().debug(
                    "closeAd() - " + "Ad state is " + adResult.getState() + ", ad was not shown yet " + "- Exit"
            )
            return
        }

        // The state is set first so that processResult sees the result as EXPIRED.
        adResult.setState(AdResultState.EXPIRED)
        getResultProcessor().processResult(getAdUnit(), adResult)

        (adResult.getAdAdapter() as NativeAdPresenter).closeAd()

        setShowCallback(null)
    }

    private fun showWithViews(activity: Activity, views: Map<String, View>) {
        val adResult = fetchAdResult(true)

        if (adResult == null) {
            val taskExecutor = getTaskExecutor()
            // With no result there is nothing to show, and the not-ready notice is sent from a
            // background thread.
            taskExecutor.runOnBackgroundThread { dismissAd() }
            SiriusLogs.getLogger().debug("showAd() - Ad unit result null - Exit")
            return
        }

        // An empty view map blocks the show: a NO_NATIVE_VIEWS_GIVEN error is reported against the
        // result's adapter, and its state is not changed.
        if (views.isEmpty()) {
            SiriusLogs.getLogger().debug("AdResult is null")
            val taskExecutor = getTaskExecutor()
            taskExecutor.runOnBackgroundThread { reportNoNativeViews(adResult) }
            SiriusLogs.getLogger().debug("showAd() - Exit")
            return
        }

        val nativeAdAdapter =
                adResult.getAdAdapter() as NativeAdPresenter

        val nativeAdViews = NativeAdViews(views)

        // The result, the display action and the DISPLAYED state go to completeAdUnitResult
        // together. The lambda only wraps the adapter and views built above.
        completeAdUnitResult(adResult, { displayNativeAd(nativeAdAdapter, activity, nativeAdViews) }, AdResultState.DISPLAYED)
    }

    private fun displayNativeAd(
            adapter: NativeAdPresenter,
            activity: Activity,
            views: NativeAdViews
    ) {
        // The will-show notice goes out before the adapter renders. The controller passes itself
        // as the adapter's event listener, so adapter events come back to it.
        notifyAdWillShow(adapter)
        adapter.show(activity, this, views)
    }

    private fun reportNoNativeViews(adResult: AdResult) {
        val adapter = adResult.getAdAdapter()
        reportError(
                adapter, SdkError(ShowErrorCode.NO_NATIVE_VIEWS_GIVEN)
        )
    }

    private fun dismissAd() {
        notifyAdNotReady()
    }
}
