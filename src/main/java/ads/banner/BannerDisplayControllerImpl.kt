/*
 * Runs one banner ad unit. show registers the activity lifecycle and moves the display state
 * machine to SHOW, and the state of the stored ad result then decides whether a new view, the
 * existing view or nothing is shown. Each pass restarts a StopWatch whose expiry calls back into
 * onTimeout, so ads rotate without outside calls, and empty or completed results back off by a
 * growing multiplier. Storage changes, impressions, clicks, dismissals and show failures either
 * rerun the pass or adjust the stopwatch. View work is posted to the main thread and storage
 * decisions run on the executor's IO thread, while hide and activity destruction stop the timer
 * and detach from the lifecycle.
 */
package ads.banner

import android.app.Activity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import adformat.AdFormat2
import adformat.getSiriusLogger
import ad.adapter.AdAdapter
import ad.display.AdDisplayController
import ad.display.AdDisplayRegistry
import ad.display.AdDisplayStrategy
import ad.display.AdLifecycleListener
import ads.mediation.AdUnit2
import ads.banner2.ShownTimeTracker
import app.ads.AdStateListener
import app.ads.storage.AdResultState
import app.ads.storage.AdStorageController
import app.ads2.AppService
import app.display.StateController
import app.errors.SdkError
import app.errors.ShowError2
import app.stopwatch.StopWatch
import app.stopwatch.TimerCallback
import app.ads.AdCallbackParams as AdInfoMapper
import com.elvelin.inventory.navidad.ads.banners.ui.BannerAdContainerChoreographer
import com.elvelin.inventory.navidad.core.common.ForegroundState
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import com.elvelin.inventory.navidad.core.common.running.ContainerDisplayStates
import kotlinx.coroutines.launch
import lifecycle2.LifecycleEventFactory.createEvent
import bradevel.BannerAdapter
import java.util.concurrent.TimeUnit
import ui.banner.BannerAdContainer

/**
 * Drives banner rotation with a stopwatch. show, timeouts and completion all funnel into
 * processAdResultUpdate2, which posts view changes to the task executor.
 */
class BannerDisplayControllerImpl(
    private val adStorageController: AdStorageController,
    adDisplayRegistry: AdDisplayRegistry,
    adUnitResultProcessor: ShownTimeProcessor,
    taskExecutorService: TaskExecutor,
    private val bannerAdDisplayChoreographer: BannerAdContainerChoreographer,
    appServices: AppService,
    override val adUnit: AdUnit2,
    private val displayStateController: StateController,
    private val appLifecycleProvider: ForegroundState,
) : AdDisplayController(
    adDisplayRegistry,
    adUnitResultProcessor,
    taskExecutorService,
    appServices,
), BannerDisplayController, TimerCallback {
    /**
     * Adapter of the last non-empty result seen by processAdResultUpdate2. Main-thread show posts
     * use it, and a HIDE reports it to the display listener through onAdLoadFailed.
     */
    private var currentAd: BannerAdAdapter? = null
    /**
     * Set from the activity in show when it is a LifecycleOwner, and cleared on HIDE or STOP after
     * the observer is removed from it.
     */
    private var lifecycleOwner: LifecycleOwner? = null
    /**
     * The controller passes itself as the TimerCallback, so each expiry lands in onTimeout.
     */
    private var stopwatchTimer = StopWatch(this, "navidad-b-timer")
    /**
     * Backoff factor for empty and completed retries. Each such retry waits
     * bannerRetryIntervalMillis times this value and then raises it by one, up to
     * maxRetryMultiplier, and a READY result resets it to 1. With a 10000 ms interval and a cap of
     * 3, the waits run 10000, 20000, 30000, 30000.
     */
    private var retryMultiplier = 1L
    /**
     * Cap for retryMultiplier, replaced by the strategy's bannerLoadCounterLimit whenever that
     * limit is positive.
     */
    private var maxRetryMultiplier = 3L
    /**
     * Read only by the READY branch on time-limit passes. When false, the current ad stays on
     * screen and the timer is not restarted.
     */
    private var autoLoadEnabled: Boolean = true
    /**
     * On activity destruction the banner goes to STOP, which hides the view, cancels the timer and
     * unregisters this observer. Unlike HIDE, STOP neither releases the choreographer nor clears
     * the display listener.
     */
    private val lifecycleObserver: DefaultLifecycleObserver = object : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) {
            applyDisplayState(ContainerDisplayStates.STOP)
        }
    }

    override fun show(
        hostView: BannerAdContainer,
        activity: Activity,
        listener: AdStateListener?
    ) {
        // Null when the activity is not a LifecycleOwner, and then no destroy observer is
        // attached.
        val activityLifecycleOwner = activity as? LifecycleOwner
        getSiriusLogger().info("${adUnit} DisplayController show() - Entry")
        setDisplayListener(listener)
        taskExecutorService.shutdown()
        appServices.lifecycleTelemetry.emit(createEvent("api-ad-show", adUnit))
        lifecycleOwner = activityLifecycleOwner
        lifecycleOwner?.lifecycle?.addObserver(lifecycleObserver)
        // Marking the choreographer adjustable makes applyDisplayState complete the current ad
        // before leaving the displaying state.
        bannerAdDisplayChoreographer.setAdjustable(true)
        bannerAdDisplayChoreographer.prepare(activity, hostView)

        // The state machine decides the outcome of SHOW. Any state but DISPLAYING leaves the
        // container prepared without a pass, and storage changes are also ignored while the banner
        // is not displaying.
        val state = displayStateController.transition(ContainerDisplayStates.SHOW)
        if (state != ContainerDisplayStates.DISPLAYING) {
            getSiriusLogger().debug("${adUnit} DisplayController Banner in paused state - Exit")
            return
        }
        // The first pass runs on the IO thread as a non-time-limit pass. A false result, from no
        // strategy, an empty result or a READY ad while not displaying, reaches the caller as
        // AD_NOT_READY.
        taskExecutorService.runOnIoThread {
            if (!processAdResultUpdate2(false)) {
                listener?.run {
                    onAdShowFailed(
                        null,
                        SdkError(code = ShowError2.AD_NOT_READY)
                    )
                }
            }
        }
        getSiriusLogger().debug("${adUnit} DisplayController show() - Exit")
    }

    /**
     * Pushes the current ad toward rotation by marking most of its shown time as elapsed and
     * running a time-limit pass. It does nothing while hidden, without a strategy or result, or
     * when the adapter reports isLoaded.
     */
    override fun completeCurrentAd() {
        getSiriusLogger().debug("${adUnit} DisplayController Complete current ad")

        if (!displayStateController.isDisplaying()) {
            getSiriusLogger().debug("${adUnit} DisplayController Complete current ad ignored, banner is hidden")
            return
        }

        val displayStrategy = displayStrategy
        if (displayStrategy == null) {
            getSiriusLogger().verbose("Display strategy null")
            return
        }

        val current = displayStrategy.adResult
        if (current == null) {
            getSiriusLogger().debug("${adUnit} DisplayController No valid ad result")
            return
        }
        if (current.adAdapter.isLoaded) {
            getSiriusLogger().debug("${adUnit} DisplayController Complete on offline ad, ignoring")
            return
        }
        getSiriusLogger().debug("${adUnit} DisplayController Valid completed ad result: ${current.state}")
        // The stopwatch is set to 97.5% of the result's shownAt, so shownAt 20000 gives 19500. The
        // time-limit pass that follows reads getElapsedMillis when it records a non-READY result's
        // shown-time interval.
        stopwatchTimer.setElapsedMillis(((current as ShownTimeTracker).shownAt * 0.975).toLong())
        processAdResultUpdate2(true)
    }

    override fun hide() {
        getSiriusLogger().debug("${adUnit} DisplayController hide")
        // The state change is posted to the main thread because applyDisplayState hides and may
        // release views.
        taskExecutorService.runOnMainThread { applyDisplayState(ContainerDisplayStates.HIDE) }
        getSiriusLogger().debug("${adUnit} DisplayController hide() - Exit")
    }

    /**
     * Runs for every storage emission collected in init. The displaying check happens on the IO
     * thread just before the non-time-limit pass.
     */
    private fun onAddResultAdded2() {
        taskExecutorService.runOnIoThread {
            if (!displayStateController .isDisplaying()) {
                getSiriusLogger().debug("${adUnit} DisplayController onAddResultAdded() - Banners should not be shown")
                return@runOnIoThread
            }
            processAdResultUpdate2(false)
        }
    }

    /**
     * A call from the stopwatch thread is moved to the IO thread, while other callers run the pass
     * inline. Either way the pass is dropped if the banner is no longer displaying.
     */
    override fun onTimeout(runningOnStopwatchThread: Boolean) {
        getSiriusLogger().debug("${adUnit} DisplayController timeLimitReached(isTimerThread: $runningOnStopwatchThread) - Entry")
        val retryRunnable = Runnable {
            if (!displayStateController.isDisplaying()) {
                getSiriusLogger().debug("${adUnit} DisplayController Banners should not be shown")
                return@Runnable
            }
            processAdResultUpdate2(true)
        }
        if (runningOnStopwatchThread) {
            taskExecutorService.runOnIoThread(retryRunnable)
        } else {
            retryRunnable.run()
        }
        getSiriusLogger().debug("${adUnit} DisplayController timeLimitReached() - Exit")
    }

    fun isAutoLoadEnabled(): Boolean = autoLoadEnabled

    override fun setAutoLoadEnabled(enabled: Boolean) {
        autoLoadEnabled = enabled
    }

    /**
     * Returns false when no strategy exists (after scheduling a 3-second retry), when there is no
     * result, or when a READY ad cannot be displayed yet, and true on every other path.
     * afterTimeLimitReached is true for passes from onTimeout and completeCurrentAd, and false for
     * show, storage changes and show-failure retries.
     */
    fun processAdResultUpdate2(afterTimeLimitReached: Boolean): Boolean {
        getSiriusLogger().debug("${adUnit} DisplayController processAdResultUpdate(AfterTimeLimitReached - $afterTimeLimitReached) - Entry")
        // The strategy must be a BannerLoaderBase or null; any other type makes
        // the cast throw.
        val displayStrategy = displayStrategy as BannerLoaderBase?
        if (displayStrategy == null) {
            getSiriusLogger().debug("${adUnit} DisplayController Display strategy is null. Retrying to fetch in ${retryDelayMillis} millis")
            // retryDelayMillis is a fixed 3000 ms that ignores the backoff multiplier.
            stopwatchTimer.start(retryDelayMillis, true)
            return false
        }

        if (displayStrategy.bannerLoadCounterLimit > 0) {
            maxRetryMultiplier = displayStrategy.bannerLoadCounterLimit
        }

        val defaultRetryInterval = displayStrategy.bannerRetryIntervalMillis
        val processor = adUnitResultProcessor as ShownTimeProcessor
        // Results are treated as ShownTimeTracker, which supplies the shownAt and lastShownAt
        // values the timer uses below.
        val current: ShownTimeTracker? = displayStrategy.adResult as ShownTimeTracker?

        if (current == null) {
            // Outside a time-limit pass, empty storage just returns false and starts no timer. A
            // time-limit pass reports the null result to the processor and retries with backoff,
            // so a 5000 ms interval waits 5000 ms first and 10000 ms on the next empty pass.
            if (!afterTimeLimitReached) {
                getSiriusLogger().debug("${adUnit} DisplayController No providers in ad storage.")
                return false
            }
            getSiriusLogger().debug("${adUnit} DisplayController No providers in ad storage. Retrying in ${defaultRetryInterval * retryMultiplier} millis")
            processor.processAdUnitResult(adUnit, null)
            stopwatchTimer.start(defaultRetryInterval * retryMultiplier, false)
            incrementRetryMultiplier()
            return false
        }

        currentAd = current.adAdapter as BannerAdAdapter
        // On time-limit passes, a result that is not READY has the stopwatch's elapsed time
        // recorded as its shown-time interval before its state is handled, while READY results get
        // 0 below.
        if (afterTimeLimitReached && isNotReady(current.state)) {
            processor.updateShownTimeInterval(
                adUnit,
                current,
                stopwatchTimer.getElapsedMillis()
            )
        }

        when (current.state) {
            AdResultState.READY -> {
                getSiriusLogger().debug("${adUnit} DisplayController READY state set")

                // With auto-load off, a time-limit pass keeps the current ad. It returns true
                // without firing, showing or restarting the timer, so rotation pauses until
                // another pass comes from outside.
                if (afterTimeLimitReached && !isAutoLoadEnabled()) {
                    getSiriusLogger().debug("${adUnit} DisplayController autoLoad disabled; not advancing to next ad")
                    return true
                }

                // A fresh ad clears the backoff, has its recorded shown time zeroed and is
                // announced through fireAdRetrieved, all before the display check.
                resetRetryMultiplier()
                processor.updateShownTimeInterval(
                    adUnit,
                    current,
                    0L,
                )
                fireAdRetrieved(current)

                // The ad has been announced but stays in storage, and false makes show report
                // AD_NOT_READY.
                if (!displayStateController.isDisplaying()) {
                    getSiriusLogger().debug("${adUnit} DisplayController READY but not displaying yet; keeping in storage")
                    return false
                }

                taskExecutorService.runOnMainThread {
                    // Display state and foreground are checked again on the main thread because
                    // both can change between posting and running.
                    if (displayStateController.isDisplaying() && appLifecycleProvider.isStarted) {
                        bannerAdDisplayChoreographer.show(
                            currentAd!!,
                            appServices,
                            adUnit,
                            this@BannerDisplayControllerImpl
                        )
                    }
                }

                // The next expiry is timed from the result's lastShownAt.
                stopwatchTimer.start(current.lastShownAt, true)
            }

            // An ad already on screen keeps its view, and the timer runs only for the part of
            // lastShownAt that remains.
            AdResultState.DISPLAYED -> {
                getSiriusLogger().debug("${adUnit} DisplayController DISPLAYED state set")
                taskExecutorService.runOnMainThread {
                    if (displayStateController.isDisplaying()) {
                        bannerAdDisplayChoreographer.showExisting(
                            appServices,
                            adUnit,
                            this@BannerDisplayControllerImpl
                        )
                    }
                }
                stopwatchTimer.start(
                    stopwatchTimer.remainingMillis(current.lastShownAt),
                    false
                )
            }

            // Handled like DISPLAYED, except that the remaining time is measured against shownAt
            // rather than lastShownAt.
            AdResultState.ENDING -> {
                getSiriusLogger().debug("${adUnit} DisplayController ENDING state set")
                taskExecutorService.runOnMainThread {
                    if (displayStateController.isDisplaying()) {
                        bannerAdDisplayChoreographer.showExisting(
                            appServices,
                            adUnit,
                            this@BannerDisplayControllerImpl
                        )
                    }
                }
                stopwatchTimer.start(
                    stopwatchTimer.remainingMillis(current.shownAt),
                    false
                )
            }

            // EXPIRED neither shows anything nor restarts the timer, yet the pass still returns
            // true.
            AdResultState.EXPIRED -> { }
            AdResultState.COMPLETED -> {
                getSiriusLogger().debug("${adUnit} DisplayController COMPLETED state set afterTimeLimitReached: $afterTimeLimitReached")

                if (!afterTimeLimitReached) {
                    // Outside a time-limit pass a completed ad is re-shown.
                    taskExecutorService.runOnMainThread {
                        if (displayStateController.isDisplaying()) {
                            val adAdapter = currentAd
                            // Offline ads are shown again instead of keeping the existing view
                            if (adAdapter != null && adAdapter.adapterName.startsWith("o7offline")) {
                                bannerAdDisplayChoreographer.show(
                                    currentAd!!,
                                    appServices,
                                    adUnit,
                                    this@BannerDisplayControllerImpl
                                )
                                return@runOnMainThread
                            }
                        }
                        if (displayStateController.isDisplaying()) {
                            bannerAdDisplayChoreographer.showExisting(
                                appServices,
                                adUnit,
                                this@BannerDisplayControllerImpl
                            )
                        }
                    }
                } else {
                    // Its shown time is over: the null update expires it and, with nothing showable, has the
                    // selector load the next ad, which the retry shows in its place.
                    processor.processAdUnitResult(adUnit, null)
                }
                getSiriusLogger().debug("${adUnit} DisplayController COMPLETED. rescheduling in ${defaultRetryInterval * retryMultiplier} millis")
                // Both COMPLETED branches reschedule with backoff, so repeated completions stretch
                // the next check up to maxRetryMultiplier times the interval.
                stopwatchTimer.start(defaultRetryInterval * retryMultiplier, false)
                incrementRetryMultiplier()
            }
        }
        getSiriusLogger().debug("${adUnit} DisplayController processAdResultUpdate() - Exit")
        return true
    }

    /**
     * After an impression, the refresh timing is recalculated against the stored result.
     */
    override fun onAdImpression(adAdapter: AdAdapter) {
        super.onAdImpression(adAdapter)
        scheduleDisplayCheck(adAdapter)
    }

    override fun onAdClicked(adAdapter: AdAdapter) {
        super.onAdClicked(adAdapter)
        // Only adapters whose isLoaded is false notify the lifecycle listener, by adapter name.
        if (!adAdapter.isLoaded) {
            var callback: AdLifecycleListener? = lifecycleListener
            callback?.onAdDismissedOrHidden(adAdapter.adapterName)
        }
    }

    override fun onAdDismissed(adAdapter: AdAdapter) {
        super.onAdDismissed(adAdapter)
        // The timer resumes only if the dismissed adapter matches the stored result by name and is
        // an bradevel BannerAdapter.
        if (!adAdapter.isLoaded) {
            val strategy: AdDisplayStrategy? = displayStrategy
            if (strategy == null) {
                getSiriusLogger().verbose("Display strategy is null")
                return
            }
            val result = strategy.adResult
            if (result == null) {
                getSiriusLogger().verbose("${adUnit} DisplayController adDismissed - no ad result in storage")
                return
            }
            val bannerAdapter = result.adAdapter as BannerAdAdapter
            if (bannerAdapter.adapterName == adAdapter.adapterName &&
                bannerAdapter is BannerAdapter
            ) {
                val tracker = result as ShownTimeTracker
                // The timer restarts for what remains of lastShownAt, so rotation resumes after
                // the dismissal.
                stopwatchTimer.start(
                    stopwatchTimer.remainingMillis(tracker.lastShownAt),
                    false
                )
            }
        }
    }

    /**
     * Failures from an adapter that has a name, does not report isLoaded and comes with a
     * lifecycle listener expire that adapter's stored result and let the listener decide on a
     * retry. Every other failure goes to the base handler and then reschedules the display check.
     */
    override fun onAdShowFailed(
        triggeredAdAdapter: AdAdapter?,
        error: SdkError
    ) {
        taskExecutorService.shutdown()
        val adapterName: String? = triggeredAdAdapter?.adapterName
        var callback: AdLifecycleListener? = lifecycleListener
        if (triggeredAdAdapter != null && adapterName != null && callback != null && !triggeredAdAdapter.isLoaded) {
            getSiriusLogger().infoWithMarker(
                AdFormat2.fromAdUnits(adUnit),
                "Ad show failed: $adapterName [$error]"
            )
            adStorageController.expireAdResultForSelection2(0L, adapterName)
            // If the listener asks for a retry, a non-time-limit pass runs on the IO thread, and
            // the failure reaches the display listener only when that pass returns false. A
            // declined retry reports the failure at once, and both reports are posted to the main
            // thread.
            callback.onAdShowRequested(adapterName) { shouldRetry: Boolean ->
                if (shouldRetry) {
                    taskExecutorService.runOnIoThread {
                        if (!processAdResultUpdate2(false)) {
                            taskExecutorService.runOnMainThread {
                                displayListener?.onAdShowFailed(
                                    triggeredAdAdapter.adInfo,
                                    error,
                                    AdInfoMapper.from(triggeredAdAdapter)
                                )
                            }
                        }
                    }
                } else {
                    taskExecutorService.runOnMainThread {
                        displayListener?.onAdShowFailed(
                            triggeredAdAdapter.adInfo,
                            error,
                            AdInfoMapper.from(triggeredAdAdapter)
                        )
                    }
                }
            }
            return
        }
        super.onAdShowFailed(triggeredAdAdapter, error)
        if (triggeredAdAdapter != null) {
            scheduleDisplayCheck(triggeredAdAdapter)
        }
    }

    /**
     * Acts only for adapters not reporting isLoaded that match the stored result by name. The
     * stopwatch's elapsed time is set to 90% of displayDurationMillis and the timer restarts for
     * 3000 ms, so a 30000 ms duration becomes 27000 ms elapsed.
     */
    private fun scheduleDisplayCheck(adAdapter: AdAdapter) {
        if (!adAdapter.isLoaded) {
            taskExecutorService.runOnIoThread {
                val strategy = displayStrategy
                if (strategy == null) {
                    getSiriusLogger().verbose("Display strategy is null")
                    return@runOnIoThread
                }
                val result = strategy.adResult
                if (result == null) {
                    getSiriusLogger().warn("Current storage adapter result is null!")
                    return@runOnIoThread
                }
                val storageAdapter = result.adAdapter as BannerAdAdapter
                // A name mismatch means the callback came from an adapter other than the stored
                // one, so the timer is left alone.
                if (storageAdapter.adapterName != adAdapter.adapterName) {
                    getSiriusLogger().warn(
                        "Current adapter and storage adapter don't match [current=${adAdapter.adapterName}, storage=${storageAdapter.adapterName}]"
                    )
                    return@runOnIoThread
                }
                val refreshDelay = computeRefreshDelay(storageAdapter)
                getSiriusLogger().debug("${adUnit} DisplayController stopwatchTimer.elapsedTime() = ${stopwatchTimer.getElapsedMillis()}")
                // Treat most of the display duration as already elapsed and re-check shortly
                stopwatchTimer.setElapsedMillis(refreshDelay)
                stopwatchTimer.start(3000L, false)
            }
        }
    }

    /**
     * Takes 90% of the display duration, rounded down, so 15000 ms gives 13500.
     */
    private fun computeRefreshDelay(bannerAdAdapter: BannerAdAdapter): Long {
        return (bannerAdAdapter.displayDurationMillis * 0.9).toLong()
    }

    /**
     * Shared by hide, which passes HIDE, and activity destruction, which passes STOP.
     */
    private fun applyDisplayState(states: ContainerDisplayStates) {
        getSiriusLogger().debug("${adUnit} DisplayController hideInternal")
        taskExecutorService.shutdown()
        // completeCurrentAd returns early unless the controller is displaying, so it has to run
        // before the transition below.
        if (bannerAdDisplayChoreographer.isAdjustable) {
            completeCurrentAd()
        }
        displayStateController.transition(states)
        bannerAdDisplayChoreographer.hide(appServices, adUnit)
        // Only HIDE releases the choreographer, while STOP just hides the view.
        if (states == ContainerDisplayStates.HIDE) {
            bannerAdDisplayChoreographer.release()
        }
        taskExecutorService.runOnIoThread { stopwatchTimer.cancelTask() }
        getSiriusLogger().debug(
            "${adUnit} DisplayController hideInternal() - AppInStoppedState - ${
                !appLifecycleProvider.isStarted
            }"
        )
        // HIDE reports the current ad to the display listener through onAdLoadFailed and then
        // drops the listener, while STOP keeps it.
        if (states == ContainerDisplayStates.HIDE) {
            currentAd?.let { adAdapter ->
                val currentCallback = displayListener
                currentCallback?.onAdLoadFailed(adAdapter.adInfo, AdInfoMapper.from(adAdapter))
            }
            setDisplayListener(null)
        }
        // Both HIDE and STOP detach from the lifecycle, so a later show must register again.
        if (states == ContainerDisplayStates.HIDE || states == ContainerDisplayStates.STOP) {
            lifecycleOwner?.lifecycle?.removeObserver(lifecycleObserver)
            lifecycleOwner = null
        }
        getSiriusLogger().debug("${adUnit} DisplayController hideInternal() - Exit")
    }

    private fun isNotReady(adUnitResultStates: AdResultState): Boolean {
        return adUnitResultStates != AdResultState.READY
    }

    /**
     * The block sits after the property declarations, so those properties are initialized before
     * collection starts. Each storage change triggers onAddResultAdded2 and the event value is
     * ignored. The collection lives in the executor's scope and is not tied to show or hide.
     */
    init {
        taskExecutorService.scope.launch {
            adStorageController.getResultsChanges().collect { ev ->
                onAddResultAdded2()
            }
        }
    }

    private fun resetRetryMultiplier() {
        retryMultiplier = 1L
    }

    /**
     * Stops at maxRetryMultiplier. If the cap drops below the current value, the multiplier keeps
     * its larger value until a reset.
     */
    private fun incrementRetryMultiplier() {
        if (retryMultiplier < maxRetryMultiplier) {
            retryMultiplier++
        }
    }

    companion object {
        /**
         * A 3000 ms wait, used only when no display strategy exists.
         */
        private val retryDelayMillis = TimeUnit.SECONDS.toMillis(3)
    }
}
