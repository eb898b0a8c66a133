/*
 * Shows MREC ads in a banner container and keeps the displayed ad in step with stored results.
 * show prepares the container and, when the state controller reports DISPLAYING, runs showAd on a
 * background thread. showAd takes the current result, marks a READY one DISPLAYED and passes its
 * adapter to the container. An impression marks the result ENDING; on the next storage change it
 * becomes COMPLETED and showAd runs again while displaying. A show failure expires the stored
 * result and lets the lifecycle listener choose between one more attempt and reporting the error.
 */
package ads.mrec

import android.app.Activity
import ad.adapter.AdAdapter
import ad.display.AdDisplayController
import ad.display.AdDisplayRegistry
import ad.display.AdUnitResultProcessor
import adformat.AdFormat2
import adformat.siriusLogger
import ads.errors.AdShowErrorReason
import ads.events.LifecycleTelemetry
import ads.mediation.AdUnit2 as AdUnit
import app.ads.AdCallbackParams
import app.ads.AdStateListener
import app.ads.storage.AdResultState
import app.ads.storage.AdStorageController
import app.ads2.AppService
import app.display.StateController
import app.errors.SdkError
import app.errors.ShowError2
import com.elvelin.inventory.navidad.ads.util.adcontainer.AdContainer
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import com.elvelin.inventory.navidad.core.common.running.ContainerDisplayStates
import kotlinx.coroutines.launch
import lifecycle2.LifecycleEventFactory
import ui.banner.BannerAdContainer

class MrecAdDisplayControllerImpl(
    private val adStorageController: AdStorageController,
    adDisplayRegistry: AdDisplayRegistry,
    adUnitResultProcessor: AdUnitResultProcessor,
    taskExecutorService: TaskExecutor,
    appServices: AppService,
    private val adContainerChoreographer: AdContainer<MrecAdAdapter>,
    private val displayStateController: StateController,
    override val adUnit: AdUnit
) : AdDisplayController(
    adDisplayRegistry,
    adUnitResultProcessor,
    taskExecutorService,
    appServices
), MrecAdDisplayController {

    /**
     * Each emitted change, whatever it contains, triggers one check of the current result.
     */
    init {
        // Re-check the current result whenever the stored results change
        taskExecutorService.scope.launch {

            adStorageController.getResultsChanges()
                .collect {
                    onAddResultAdded()
                }
        }
    }

    /**
     * A true verdict from the lifecycle listener tries once more on a background thread; false
     * reports the error on the main thread.
     */
    private fun handleDisplayCallback(
        adapter: AdAdapter,
        error2: SdkError,
        shouldRetry: Boolean
    ) {
        if (shouldRetry) {
            taskExecutorService.runOnBackgroundThread {
                retryShowAdOrFail(adapter, error2)
            }
        } else {
            taskExecutorService.runOnMainThread {
                notifyShowFailed(adapter, error2)
            }
        }
    }

    /**
     * With isRetry true, a missing result neither requests a load nor emits show telemetry. showAd
     * returns false only when no result exists, and the original error is then reported.
     */
    private fun retryShowAdOrFail(
        adapter: AdAdapter,
        error: SdkError
    ) {
        if (showAd(true)) {
            return
        }

        // Second attempt failed - report the original error
        taskExecutorService.runOnMainThread {
            notifyShowFailedAfterRetry(adapter, error)
        }
    }

    private fun notifyShowFailedAfterRetry(adapter: AdAdapter, error2: SdkError) {
        this.displayListener?.onAdShowFailed(
            adapter.adInfo,
            error2,
            AdCallbackParams.from(adapter)
        )
    }

    private fun notifyShowFailed(adapter: AdAdapter, error2: SdkError) {
        this.displayListener?.onAdShowFailed(
            adapter.adInfo,
            error2,
            AdCallbackParams.from(adapter)
        )
    }

    /**
     * The duration is bidTime minus the resolved duration of the adapter's request context, or
     * null when there is no request context.
     */
    private fun reportShowFailed(adapter: AdAdapter, reason: String, details: String?) {
        appServices.lifecycleTelemetry.emit(
            LifecycleTelemetry.buildEventPayload(
                eventId = "adp-ad-show-failed",
                adAdapter = adapter,
                durationMillis = adapter.requestContext?.let { ctx -> ctx.bidTime - LifecycleTelemetry.resolveDurationMillis(ctx) },
                failReason = reason,
                errorMessage = details,
                includeAdInfo = true
            )
        )
    }

    private fun onAddResultAdded() {
        siriusLogger.debug("onAddResultAdded() - Entry")

        taskExecutorService.runOnBackgroundThread {
            processEndingResult()
        }

        siriusLogger.debug("onAddResultAdded() - Exit")
    }

    /**
     * Only an ENDING result is acted on. It is marked COMPLETED before the display check, so it is
     * closed out even while hidden, and a new show follows only while displaying.
     */
    private fun processEndingResult() {
        val adUnitResult = showAd2(false) ?: run {
            siriusLogger.debug("onAddResultAdded() - Ad unit result null - Exit")
            return
        }

        if (adUnitResult.state != AdResultState.ENDING) {
            siriusLogger.debug("onAddResultAdded() - Not ENDING result - Exit")
            return
        }

        adUnitResult.state = AdResultState.COMPLETED

        if (!displayStateController.isDisplaying()) {
            siriusLogger.debug("$adUnit onAddResultAdded() - Mrec should not be shown")
            return
        }

        showAd()
    }

    private fun retryShowAd() {
        showAd()
    }


    /**
     * Returns false only when no current result exists. The container is then moved to HIDE, and
     * outside retries an ad-not-ready event is fired on the main thread.
     */
    private fun showAd(isRetry: Boolean = false): Boolean {
        siriusLogger.debug("showAd() - Entry")

        val adUnitResult = showAd2(false) ?: run {
            if (!isRetry) {
                taskExecutorService.runOnMainThread {
                    requestAdLoad()
                }
            }
            siriusLogger.debug("showAd() - Ad unit result null - Exit")

            displayStateController.transition(ContainerDisplayStates.HIDE)
            return false
        }

        // Only a READY result counts as a fresh show and ends DISPLAYED. Any other state is kept;
        // for example, a DISPLAYED result stays DISPLAYED and reaches the container with isShow
        // false, so no will-show notice is sent.
        val isShow = adUnitResult.state == AdResultState.READY
        var state = adUnitResult.state

        if (isShow) {
            fireAdRetrieved(adUnitResult)
            if (!isRetry) {
                appServices.lifecycleTelemetry.emit(
                    LifecycleEventFactory.createEvent("api-ad-show", adUnit)
                )
            }
            state = AdResultState.DISPLAYED
        }

        // A stored adapter that is not an MrecAdAdapter makes this cast throw ClassCastException.
        val adapter = adUnitResult.adAdapter as MrecAdAdapter
        finishAdUnitResult(adUnitResult,
            doSuccessAction = {
                displayAdInContainer(adapter, isShow)
            }, finalState = state
        )

        siriusLogger.debug("showAd() - Exit")
        return true
    }

    private fun requestAdLoad() {
        fireAdNotReady()
    }

    /**
     * A container that is not showing is both logged to telemetry and routed through
     * onAdShowFailed, which may lead to a retry.
     */
    private fun displayAdInContainer(
        adapter: MrecAdAdapter,
        isShow: Boolean
    ) {
        if (!adContainerChoreographer.isShowing) {
            reportShowFailed(adapter,
                AdShowErrorReason.OTHER.reason,
                "app container invalid"
            )

            onAdShowFailed(
                adapter,
                SdkError(ShowError2.MISSING_VIEW_CONTAINER)
            )

            return
        }

        if (isShow) {
            notifyAdWillShow(adapter)
        }

        adContainerChoreographer.show(
            adapter,
            appServices,
            adUnit,
            this@MrecAdDisplayControllerImpl
        )
    }


    /**
     * After the base handling, a click on an adapter that is no longer loaded is passed to the
     * lifecycle listener as dismissed or hidden.
     */
    override fun onAdClicked(adAdapter: AdAdapter) {

        super.onAdClicked(adAdapter)
        if (!adAdapter.isLoaded) {
            lifecycleListener?.onAdDismissedOrHidden(adAdapter.adapterName)
        }
    }


    /**
     * The retry path runs only if the adapter, its name and a lifecycle listener are all present;
     * otherwise the error goes straight to the display listener.
     */
    override fun onAdShowFailed(
        adapter: AdAdapter?,
        error: SdkError
    ) {
        taskExecutorService.checkMainThread()

        val adapterName = adapter?.adapterName

        siriusLogger.debugWithMarker(AdFormat2.fromAdUnits(adUnit), "Ad show failed: $adapterName [$error]")

        // Expire the failed result and let the lifecycle listener decide whether to retry
        val l = lifecycleListener

        if (adapter != null && adapterName != null && l != null) {
            val expireAdPriceMillis = 0L
            adStorageController.expireAdResultForSelection2(expireAdPriceMillis, adapterName)

            l.onAdShowRequested(adapterName) { retry: Boolean ->
                handleDisplayCallback(adapter, error, retry)
            }
        } else {
            this.displayListener?.onAdShowFailed(
                adapter?.adInfo,
                error,
                AdCallbackParams.from(adapter)
            )
        }
    }

    /**
     * The listener and container are set up before the state transition, so they are in place even
     * when the show stops at a paused state.
     */
    override fun show(
        activity: Activity,
        hostView: BannerAdContainer,
        displayListener: AdStateListener?
    ) {
        siriusLogger.debugWithMarker(AdFormat2.fromAdUnits(adUnit), "show")

        taskExecutorService.checkMainThread()

        this.setDisplayListener(displayListener)

        this.adContainerChoreographer.prepare(activity, hostView)

        val newState = displayStateController.transition(ContainerDisplayStates.SHOW)


        // Nothing shows here unless the state is DISPLAYING; a later show call, or an ENDING
        // result processed while displaying, can still show it.
        if (newState != ContainerDisplayStates.DISPLAYING) {
            siriusLogger.debug("$adUnit Mrec in paused state - Exit")
            return
        }

        // retryShowAd calls showAd with isRetry false, so this first attempt may request a load
        // and emits show telemetry.
        taskExecutorService.runOnBackgroundThread {
            retryShowAd()
        }

        siriusLogger.debug("show() - Exit")
    }

    /**
     * Marking the current result ENDING lets processEndingResult complete it and show again while
     * displaying.
     */
    override fun onAdImpression(adAdapter: AdAdapter) {

        super.onAdImpression(adAdapter)
        siriusLogger.debug("adClicked() - Entry")

        val adUnitResult = showAd2(false) ?: run {
            siriusLogger.debug("adClicked() - ad unit result null - Exit")
            return
        }

        adUnitResult.state = AdResultState.ENDING

        adUnitResultProcessor.processAdUnitResult(adUnit, adUnitResult)

        siriusLogger.debug("adClicked() - Exit")
    }

}
