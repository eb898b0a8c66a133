/*
 * Runs one banner placement: it attaches a container to the host activity, reads the current ad
 * result from storage through the display strategy, and then displays, re-shows or reschedules it
 * depending on that result's state. A single StopWatch paces the work. Most branches restart it,
 * and when it finishes, onFinished re-enters processAdResultUpdate2 with the time limit reached.
 * Storage add events, adapter callbacks and completeCurrentAd feed into the same update path.
 * Retry waits grow through retryMultiplier up to maxRetryMultiplier and reset once a READY result
 * is used. hide() or destruction of the activity tears the container down, stops the timer and
 * detaches the lifecycle observer.
 */
package adbanner

import android.app.Activity
import androidx.annotation.RestrictTo
import androidx.annotation.UiThread
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import ad.storage.AdResultState
import ad.storage.AdStorageController
import ads.adapter.AdAdapter
import ads.callback.AdCallbackParams
import ads.callback.AdEventCallback
import ads.format.AdFormat
import ads.format.logger
import app.ad.rtb.RtbBannerAdapter
import app.ads.ShownTimeAdapter
import app.ads.display.AdDisplayController
import app.ads.display.AdDisplayRegistry
import app.errors.SdkError
import app.errors.ShowErrorCode
import app.service2.AppService
import app.timer.StopWatch
import app.timer.StopWatchTimerCallback
import com.elvelin.inventory.navidad.core.common.LifecycleEvents
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import com.elvelin.inventory.navidad.core.common.running.ContainerDisplayStates
import com.elvelin.inventory.navidad.ads.banners.ui.BannerContainer
import kotlinx.coroutines.launch
import adunit.AdUnit2
import displaystate.DisplayStateController
import telemetry.TelemetryEvents
import hostview.HostView
import logging.LogTags
import java.util.concurrent.TimeUnit

/**
 * Controller responsible for displaying banner ads.
 *
 *
 * Events that can trigger ad data processing:
 * 1. Placement is displayed -> get new ad from storage OR wait
 * 2. Placement got failed ready state -> get new ad from storage
 * 3. Time spent reached limit -> mark currently displayed ad as complete and display new ad
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class BannerAdDisplayControllerImpl(
    private val adStorageController: AdStorageController,
    adDisplayRegistry: AdDisplayRegistry,
    adUnitResultProcessor: BannerAdUnitResultProcessor,
    taskExecutorService: TaskExecutor,
    private val bannerAdDisplayChoreographer: BannerContainer,
    appServices: AppService,
    override val adUnit: AdUnit2,
    private val displayStateController: DisplayStateController,
    private val appLifecycleProvider: LifecycleEvents
) : AdDisplayController(appServices = appServices, adUnitResultProcessor = adUnitResultProcessor, adDisplayRegistry = adDisplayRegistry, taskExecutorService = taskExecutorService),
    AdContainer,
    StopWatchTimerCallback {
    /**
     * Shared pacing timer. This controller is its callback, so each start() here leads to a later
     * onFinished and then a time-limit update.
     */
    private var stopwatchTimer: StopWatch = StopWatch(this, "navidad-b-timer")
    /**
     * Factor applied to the strategy's retry interval when no usable result is found. It rises by
     * one per empty or COMPLETED retry up to maxRetryMultiplier and returns to 1 when a READY
     * result is used. With a 5000 ms interval and the default cap of 3, the waits are 5000, 10000,
     * 15000, then 15000 again.
     */
    private var retryMultiplier: Long = 1
    /**
     * Cap for retryMultiplier, replaced by the strategy's loadCounterLimit on each update when
     * that limit is positive.
     */
    private var maxRetryMultiplier: Long = 3
    /**
     * When false, a READY result found after the time limit is not advanced to.
     */
    private var autoLoadEnabled = true

    /**
     * Returns the currently displayed banner ad adapter
     */
    private var currentAdapter: BannerAdAdapter? = null
    /**
     * Kept so hideInternal2 can remove the observer again; it is null when the activity given to
     * load is not a LifecycleOwner.
     */
    private var lifecycleOwner: LifecycleOwner? = null

    init {
        // Every storage addition queues a result check on the IO thread for as long as the
        // executor's scope is active.
        taskExecutorService.scope.launch { adStorageController.addedEvents.collect { scheduleAddResultCheck() } }
    }

    /**
     * Only adapters whose isLoaded is false get their timer realigned, and the realignment runs on
     * the IO thread.
     */
    private fun scheduleStopwatchSync(adapter: AdAdapter) {
        if (adapter.isLoaded) {
            return
        }
        taskExecutor.runOnIoThread { syncStopwatchWithStorage(adapter) }
    }

    private fun calculateCompletionTime(bannerAdAdapter: BannerAdAdapter): Long {
        // 90% of the adapter's retryDelay, e.g. 10000 ms gives 9000 ms. It is used as the timer's
        // elapsed time, so most of the interval counts as already spent.
        return (bannerAdAdapter.retryDelay * 0.9).toLong()
    }

    /**
     * Realigns the timer only when the adapter has the same unit id as the current storage result.
     * A missing strategy, a missing result or a mismatched id leaves the timer untouched.
     */
    private fun syncStopwatchWithStorage(adapter: AdAdapter) {
        val displayStrategy = displayStrategy
        if (displayStrategy == null) {
            logger.info("Display strategy is null")
            return
        }
        val adResult = displayStrategy.adResult
        if (adResult == null) {
            logger.logDebug("Current storage adapter result is null!")
            return
        }
        val storageAdapter = adResult.adAdapter as BannerAdAdapter
        if (storageAdapter.adUnitId != adapter.adUnitId) {
            logger.logDebug("Current adapter and storage adapter don't match [current=${adapter.adUnitId}, storage=${storageAdapter.adUnitId}]")
            return
        }
        val completionTime = calculateCompletionTime(storageAdapter)
        logger.debug("$adUnit DisplayController stopwatchTimer.elapsedTime() = ${stopwatchTimer.elapsedMillis}")
        // The elapsed value is preset before start, and start passes resetStartTime = false.
        stopwatchTimer.setElapsedMillis(completionTime)
        stopwatchTimer.start(clock = 3000L, resetStartTime = false)
    }

    /**
     * Registers the callback and observer, attaches the container, then asks the display state
     * controller for SHOW. Storage is checked on the IO thread only if the state reached is
     * DISPLAYING, and AD_NOT_READY is reported when no result can be acted on.
     */
    override fun load(hostView: HostView, activity: Activity, callback: AdEventCallback?) {
        LogTags.info("$adUnit DisplayController show() - Entry")
        setCallback(callback)
        taskExecutor.shutdown()

        appServices.lifecycleTelemetry.record(TelemetryEvents.create("api-ad-show", adUnit))
        lifecycleOwner = activity as? LifecycleOwner
        // The observer's onDestroy hides with STOP, so a destroyed activity releases the observer
        // even without hide().
        lifecycleOwner?.lifecycle?.addObserver(lifecycleObserver)
        bannerAdDisplayChoreographer.setAdjustable(true)
        bannerAdDisplayChoreographer.attachToHost(activity, hostView)
        // transition returns the state actually reached, which can differ from the one requested.
        val displayControllerState = displayStateController.transition(ContainerDisplayStates.SHOW)
        if (displayControllerState != ContainerDisplayStates.DISPLAYING) {
            // SDK is not displaying ads
            logger.debug("$adUnit DisplayController Banner in paused state - Exit")
            return
        }
        taskExecutor.runOnIoThread { notifyAdNotReady(callback) }
        logger.debug("$adUnit DisplayController show() - Exit")
    }

    @UiThread
    public override fun onAdapterReady(adAdapter: AdAdapter) {
        super.onAdapterReady(adAdapter)
        if (adAdapter.isLoaded) {
            return
        }
        val displayStrategy = displayStrategy
        if (displayStrategy == null) {
            logger.info("Display strategy is null")
            return
        }
        val adResult = displayStrategy.adResult
        if (adResult == null) {
            logger.info("$adUnit DisplayController adDismissed - no ad result in storage")
            return
        }
        val storageAdapter: BannerAdAdapter = adResult.adAdapter as BannerAdAdapter
        if (storageAdapter.adUnitId != adAdapter.adUnitId) {
            return  // nothing to do
        }
        if (storageAdapter !is RtbBannerAdapter) {
            return
        }
        val endTime: Long = (adResult as ShownTimeAdapter).endTime
        val remainingMillis: Long = stopwatchTimer.remainingMillis(endTime)
        stopwatchTimer.start(clock = remainingMillis, resetStartTime = false)
    }

    @UiThread
    public override fun onAdapterFailed(adapter: AdAdapter?, error: SdkError) {
        taskExecutor.shutdown()
        val adUnitId = if (adapter == null) null else adapter.adUnitId
        val displayCallback = displayCallback
        if (adapter == null || adUnitId == null || displayCallback == null || adapter.isLoaded) {
            super.onAdapterFailed(adapter, error)
            if (adapter != null) {
                scheduleStopwatchSync(adapter)
            }
            return
        }
        logger.warnMarked(AdFormat.markerFor(adUnit), "Ad show failed: $adUnitId [$error]")
        adStorageController.expireAdResultForSelection2(id = 0L, adPlacement = adUnitId)
        displayCallback.onAdShowFailed(adUnitId) { retry: Boolean -> retryShowFailure(adapter, error, retry) }
    }

    /**
     * retry = true checks storage again on the IO thread and reports the failure only if nothing
     * replaces the ad; retry = false reports it on the background thread at once.
     */
    private fun retryShowFailure(adapter: AdAdapter, error: SdkError, retry: Boolean) {
        if (retry) {
            taskExecutor.runOnIoThread { processShowFailure(adapter, error) }
        } else {
            taskExecutor.runOnBackgroundThread { notifyAdShowFailedDirect(adapter, error) }
        }
    }

    private fun processShowFailure(adapter: AdAdapter, error: SdkError) {
        // True means another result was found and acted on, so the failure is not reported.
        if (processAdResultUpdate2(afterTimeLimitReached = false)) {
            return  // asking for redirection to new ad
        }
        taskExecutor.runOnBackgroundThread { notifyAdShowFailed(adapter, error) }
    }

    private fun notifyAdShowFailed(adapter: AdAdapter, error: SdkError) {
        // no new ads available, notifying about the error
        callback?.onAdShowFailed(adapter.adInfo, error, params = AdCallbackParams.of(adapter))
    }

    /**
     * Same callback as notifyAdShowFailed, used when the display callback declines a retry.
     */
    private fun notifyAdShowFailedDirect(adapter: AdAdapter, error: SdkError) {
        callback?.onAdShowFailed(adapter.adInfo, error, params = AdCallbackParams.of(adapter))
    }

    @UiThread
    override fun hide() {
        logger.debug("$adUnit DisplayController hide")
        // The hide work runs on the calling UI thread, so the container is hidden before this
        // returns.
        hideAsync()
        logger.debug("$adUnit DisplayController hide() - Exit")
    }

    /**
     * On the timer thread, the work moves to the IO thread; otherwise it runs inline. The block
     * passed to run is Kotlin's scope function with the Runnable as this, and this.run() inside it
     * is the Runnable's own method.
     */
    override fun onFinished(isTimerThread: Boolean) {
        logger.debug("$adUnit DisplayController timeLimitReached(isTimerThread: $isTimerThread) - Entry")
        Runnable {
            processTimeLimitReached()
        }.run {
            if (isTimerThread) {
                taskExecutor.runOnIoThread(this)
            } else {
                this.run()
            }
        }
        logger.debug("$adUnit DisplayController timeLimitReached() - Exit")
    }

    private fun processTimeLimitReached() {
        // Timer expiries are ignored while the display state forbids banners.
        if (!displayStateController.canDisplay()) {
            logger.debug("$adUnit DisplayController Banners should not be shown")
            return
        }
        processAdResultUpdate2(afterTimeLimitReached = true)
    }

    @UiThread
    public override fun onAdapterClosed(adAdapter: AdAdapter) {
        super.onAdapterClosed(adAdapter)
        // After a close, the timer is realigned with the storage result for adapters whose
        // isLoaded is false.
        scheduleStopwatchSync(adAdapter)
    }

    /**
     * Reached from storage add events through scheduleAddResultCheck. It is treated as an update
     * before the time limit, so an empty storage only returns false and schedules no retry.
     */
    private fun onAddResultAdded2() {
        if (!displayStateController.canDisplay()) {
            logger.debug("$adUnit DisplayController onAddResultAdded() - Banners should not be shown")
            return
        }
        processAdResultUpdate2(afterTimeLimitReached = false)
    }

    private fun hideAsync() {
        hideInternal2(ContainerDisplayStates.HIDE)
    }

    /**
     * Shared by hide() with HIDE and by activity destruction with STOP. Both hide the container,
     * stop the timer and remove the lifecycle observer. Only HIDE also releases the container,
     * reports onAdHidden for currentAdapter and clears the callback.
     */
    private fun hideInternal2(state: ContainerDisplayStates) {
        logger.debug("$adUnit DisplayController hideInternal")
        taskExecutor.shutdown()
        if (bannerAdDisplayChoreographer.isAdjustable) {
            // Runs before the state transition; completeCurrentAd does nothing once canDisplay is
            // false.
            completeCurrentAd()
        }
        displayStateController.transition(state)
        bannerAdDisplayChoreographer.hide(appServices, adUnit)
        if (state == ContainerDisplayStates.HIDE) {
            bannerAdDisplayChoreographer.release()
        }
        // The timer is stopped on the IO thread, so it may still fire briefly after this returns.
        taskExecutor.runOnIoThread { stopStopwatch() }
        // Only logged; it does not change what happens next.
        val appInStoppedState = !appLifecycleProvider.isStarted
        logger.debug("$adUnit DisplayController hideInternal() - AppInStoppedState - $appInStoppedState")
        when (state) {
            ContainerDisplayStates.HIDE -> {
                val adapter = currentAdapter
                if (adapter != null) {
                    callback?.onAdHidden(adapter.adInfo, AdCallbackParams.of(adapter))
                }
                setCallback(null)
            }

            else -> {}
        }
        if (state == ContainerDisplayStates.HIDE || state == ContainerDisplayStates.STOP) {
            lifecycleOwner?.lifecycle?.removeObserver(lifecycleObserver)
            lifecycleOwner = null
        }
        logger.debug("$adUnit DisplayController hideInternal() - Exit")
    }

    private fun stopStopwatch() {
        stopwatchTimer.stop()
    }

    /**
     * Read back through isAutoLoadEnabled in processAdResultUpdate2.
     */
    override fun setAutoRefresh(enabled: Boolean) {
        this.autoLoadEnabled = enabled
    }

    @UiThread
    public override fun onAdapterCleaned(adAdapter: AdAdapter) {
        super.onAdapterCleaned(adAdapter)
        if (!adAdapter.isLoaded) {
            val callback = displayCallback
            callback?.onAdDisplayStarted(adAdapter.adUnitId)
        }
    }

    @VisibleForTesting
    fun processAdResultUpdate2(afterTimeLimitReached: Boolean): Boolean {
        logger.debug("$adUnit DisplayController processAdResultUpdate(AfterTimeLimitReached - $afterTimeLimitReached) - Entry")

        // No strategy yet: the timer restarts for 3000 ms with a fresh start time, so the check
        // repeats.
        val displayStrategy: BannerDisplayStrategy = displayStrategy as BannerDisplayStrategy? ?: run {
            val retryDelayMillis = RETRY_DELAY_MILLIS
            logger.debug("$adUnit DisplayController Display strategy is null. Retrying to fetch in $retryDelayMillis millis")
            stopwatchTimer.start(retryDelayMillis, true)
            return false
        }

        // Zero or negative limits keep the previous cap.
        if (displayStrategy.loadCounterLimit > 0) {
            maxRetryMultiplier = displayStrategy.loadCounterLimit
        }

        val retryDelayMillis = displayStrategy.retryIntervalMillis
        val processor = resultProcessor as BannerAdUnitResultProcessor
        
        val shownTimeAdapterResult = displayStrategy.adResult as ShownTimeAdapter?
        if (shownTimeAdapterResult == null) {
            if (!afterTimeLimitReached) {
                // time limit is still not reached, and there is no new ad to retrieve
                logger.debug("$adUnit DisplayController No providers in ad storage.")
                return false
            }
            // Empty storage after the time limit: null goes to the processor, and the next check
            // waits interval times multiplier before the multiplier grows. For example, 5000 ms
            // with multiplier 2 waits 10000 ms, and the next empty retry uses 3.
            val nextRequestInterval = retryDelayMillis * retryMultiplier
            logger.debug("$adUnit DisplayController No providers in ad storage. Retrying in $nextRequestInterval millis")
            processor.processResult(adUnit, null)
            stopwatchTimer.start(clock = retryDelayMillis * retryMultiplier, resetStartTime = false)
            increaseRetryMultiplier()
            return false
        }
        
        // Set before the state switch, so the queued background tasks and hideInternal2 see this
        // result's adapter.
        currentAdapter = shownTimeAdapterResult.adAdapter

        // After the time limit, a result that is not READY has the stopwatch's elapsed time
        // recorded as its shown time; READY results are recorded with 0 below.
        if (afterTimeLimitReached && isNotReady(shownTimeAdapterResult.state)) {
            processor.updateShownTimeInterval3(adUnit, shownTimeAdapterResult, stopwatchTimer.elapsedMillis)
        }
        
        when (shownTimeAdapterResult.state) {
            AdResultState.READY -> {
                logger.debug("$adUnit DisplayController READY state set")
                if (afterTimeLimitReached && !isAutoLoadEnabled) {
                    // Auto-refresh disabled: Stop polling rotation after time limit is reached
                    logger.debug("$adUnit DisplayController autoLoad disabled; not advancing to next ad")
                    // Returning true keeps callers from reporting a failure even though nothing
                    // new is shown.
                    return true
                }
                
                resetRetryMultiplier()
                processor.updateShownTimeInterval3(adUnit, shownTimeAdapterResult, 0)
                fireAdRetrieved(shownTimeAdapterResult)

                // fireAdRetrieved and the processor update have already run, so a blocked display
                // skips only the showing and the timer start.
                if (!displayStateController.canDisplay()) {
                    logger.debug("$adUnit DisplayController READY but not displaying yet; keeping in storage")
                    return false
                }
                
                // The queued task checks canDisplay and the app's started state again, since
                // either can change before it runs.
                taskExecutor.runOnBackgroundThread { onReadyAdDisplayed() }
                stopwatchTimer.start(clock = shownTimeAdapterResult.endTime, resetStartTime = true)
            }
            
            // An already-shown ad: the container is shown again, and the timer runs only for the
            // time left until endTime, keeping the original start.
            AdResultState.DISPLAYED -> {
                logger.debug("$adUnit DisplayController DISPLAYED state set")
                taskExecutor.runOnBackgroundThread { onDisplayedAdUpdate() }
                val endTime = shownTimeAdapterResult.endTime.toLong()
                val remaining = stopwatchTimer.remainingMillis(endTime)
                stopwatchTimer.start(clock = remaining, resetStartTime = false)
            }
            
            // Shows the container as DISPLAYED does, but the remaining time is measured against
            // startTime.
            AdResultState.ENDING -> {
                logger.debug("$adUnit DisplayController ENDING state set")
                taskExecutor.runOnBackgroundThread { onEndingAdUpdate() }
                val start = shownTimeAdapterResult.startTime
                val remaining = stopwatchTimer.remainingMillis(start)
                stopwatchTimer.start(clock = remaining, resetStartTime = false)
            }
            
            // After the time limit, a COMPLETED result schedules nothing here and still returns
            // true.
            AdResultState.COMPLETED -> {
                logger.debug("$adUnit DisplayController COMPLETED state set afterTimeLimitReached: $afterTimeLimitReached")
                if (!afterTimeLimitReached) {
                    // schedule checking again in few seconds if new ads are not available
                    taskExecutor.runOnBackgroundThread { onCompletedAdReschedule() }
                    val nextRefresh = retryDelayMillis * retryMultiplier
                    logger.debug("$adUnit DisplayController COMPLETED. rescheduling in $nextRefresh millis")
                    stopwatchTimer.start(clock = retryDelayMillis * retryMultiplier, resetStartTime = false)
                    increaseRetryMultiplier()
                }
            }
            
            // No action, but it still counts as handled and returns true.
            AdResultState.EXPIRED -> {
            }
        }
        
        logger.debug("$adUnit DisplayController processAdResultUpdate() - Exit")
        return true
    }

    val isAutoLoadEnabled: Boolean
        get() = autoLoadEnabled

    private fun scheduleAddResultCheck() {
        taskExecutor.runOnIoThread { onAddResultAdded2() }
    }

    private fun onReadyAdDisplayed() {
        if (!displayStateController.canDisplay() || !appLifecycleProvider.isStarted) {
            return
        }
        // currentAdapter is set in processAdResultUpdate2 before this task is queued.
        bannerAdDisplayChoreographer.display(currentAdapter!!, appServices, adUnit, this)
    }

    private fun onDisplayedAdUpdate() {
        if (!displayStateController.canDisplay()) {
            return
        }
        bannerAdDisplayChoreographer.show(appServices, adUnit, this)
    }

    private fun onEndingAdUpdate() {
        if (!displayStateController.canDisplay()) {
            return
        }
        bannerAdDisplayChoreographer.show(appServices, adUnit, this)
    }

    private fun onCompletedAdReschedule() {
        // An adapter whose unit id contains "o7offline" is passed to display() again; any other
        // adapter only has the container shown.
        if (displayStateController.canDisplay() && currentAdapter != null && currentAdapter!!.adUnitId.contains("o7offline")) {
            bannerAdDisplayChoreographer.display(currentAdapter!!, appServices, adUnit, this)
            return
        }
        if (displayStateController.canDisplay()) {
            bannerAdDisplayChoreographer.show(appServices, adUnit, this)
        }
    }

    private fun isNotReady(state: AdResultState): Boolean {
        return state != AdResultState.READY
    }

    private fun increaseRetryMultiplier() {
        // Stops at maxRetryMultiplier, so waits stop growing after that many steps.
        if (retryMultiplier < maxRetryMultiplier) {
            retryMultiplier++
        }
    }

    private fun resetRetryMultiplier() {
        retryMultiplier = 1
    }

    /**
     * Runs on the IO thread after load; AD_NOT_READY is reported with a null ad info.
     */
    private fun notifyAdNotReady(callback: AdEventCallback?) {
        // we should check if there are ads available
        if (processAdResultUpdate2(afterTimeLimitReached = false)) {
            return  // asking for redirection to new ad
        }

        // no new ads available, notifying about the error
        callback?.onAdShowFailed(null, SdkError(ShowErrorCode.AD_NOT_READY))
    }

    /**
     * Brings the visible ad to its end now: it sets the timer's elapsed time to 97.5% of the
     * result's startTime and runs the time-limit update, so the next result is picked immediately.
     * A startTime of 20000 gives an elapsed time of 19500. This is done only for results whose
     * adapter has isLoaded false.
     */
    fun completeCurrentAd() {
        logger.debug("$adUnit DisplayController Complete current ad")
        if (!displayStateController.canDisplay()) {
            logger.debug("$adUnit DisplayController Complete current ad ignored, banner is hidden")
            return
        }
        val displayStrategy = displayStrategy
        if (displayStrategy == null) {
            logger.info("Display strategy null")
            return
        }
        val displayingResult = displayStrategy.adResult
        if (displayingResult == null) {
            logger.debug("$adUnit DisplayController No valid ad result")
            return
        }
        if (displayingResult.adAdapter.isLoaded) {
            // only online ads should have the logic
            logger.debug("$adUnit DisplayController Complete on offline ad, ignoring")
            return
        }

        // Update only currently visible ad and schedule one
        logger.debug("$adUnit DisplayController Valid completed ad result: ${displayingResult.state}")
        stopwatchTimer.setElapsedMillis(value = ((displayingResult as ShownTimeAdapter).startTime * 0.975).toLong())
        processAdResultUpdate2(afterTimeLimitReached = true)
    }

    companion object {
        /**
         * 3 seconds, i.e. 3000 ms, used while no display strategy is available.
         */
        private val RETRY_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(3)
    }

    /**
     * Destruction of the activity hides with STOP, which keeps the callback and the container
     * unreleased but drops this observer.
     */
    private val lifecycleObserver: DefaultLifecycleObserver = object : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) {
            hideInternal2(ContainerDisplayStates.STOP)
        }
    }
}
