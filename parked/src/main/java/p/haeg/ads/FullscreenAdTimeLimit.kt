package p.haeg.ads

import android.app.Activity
import android.app.Dialog
import com.mibefen.sdk.engine.AdBlockReason
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.lifecycle.ForegroundActivityManager
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine

/**
 * Full-screen ad time limit: tracks an Ad-(Activity Or Dialog) after reporting on-ad-displayed (impression)
 * and force closes the ad once the publisher specified time limit [publisherTimeout] has passed
 * while one of the expected Activities is in the foreground.
 */
internal abstract class FullscreenAdTimeLimit(
    var eventBus: EventBus?,
    val coroutineScope: CoroutineScope,
    val mediation: AdSdk,
    val adNetwork: AdSdk,
    private val adFormat: AdFormat,
    private val classNameList: List<String>,
    private var getForegroundClosableObject: (() -> Any)?,
) : BaseAdAction() {
    /**
     * Written by setPublisherTimeout and releaseResources, and read inside coroutines on other
     * threads. Units are seconds.
     */
    @Volatile
    private var publisherTimeout: Long = 0L
    private var dialogRef: WeakReference<Dialog>? = null

    private var timeLimitJob: Job? = null
    private var foregroundStopJob: Job? = null
    private var closeJob: Job? = null
    private var displayJob: Job? = null
    private var forceCloseTimer: ForceCloseTimer? = null
    private var timeLimiter: TimeLimiter? = null

    var stateHolder: StateHolder = SdkConfigHolder.getInstance().stateHolder
    /**
     * Milliseconds of time-limit wait accumulated across pauses.
     */
    private var totalDuration = AtomicLong(0)

    private val activityDisplayed = AtomicBoolean(false)

    private val adDisplayFlow = MutableSharedFlow<Boolean>()
    private val activityFlow = MutableSharedFlow<Boolean>()

    override fun create(onDoneCallback: () -> Unit): BaseAdAction? {
        // Returns null, so no timers or listeners are set up, when the format and network are not
        // allowed or no Activity class names are given.
        val isAllowed = MibeFenCore.getInstance().getPimpTracker().isAllowed(adFormat, adNetwork) &&
            classNameList.isNotEmpty()
        if (isAllowed) {
            super.create(onDoneCallback)
            timeLimiter = TimeLimiter(eventBus, adFormat, mediation, adNetwork)
            return this
        }
        return null
    }

    override fun fillEventsData() {
        eventsData.add(EventData(AdEvent2.ON_AD_DISPLAYED, ::onAdDisplay))
        eventsData.add(EventData(AdEvent2.ON_AD_ACTIVITY_DISPLAYED, ::onAdDisplayActivity))
        eventsData.add(EventData(AdEvent2.ON_AD_DIALOG_DISPLAYED, ::onAdDisplayDialog))
        eventsData.add(EventData(AdEvent2.ON_AD_CLOSED, ::onAdClosed))
        eventsData.add(EventData(AdEvent2.ON_AD_BLOCKED, ::onAdBlocked))
    }

    private fun onForegroundActivityStopped(activityRef: WeakReference<Activity>?) {
        activityRef?.let {
            it.get()?.takeIf { activity ->
                ForegroundActivityManager.getInstance().isMonitoredActivity(activity, classNameList)
            } ?: return
            // Pauses the countdown while a monitored ad Activity is stopped. The elapsed time is
            // kept, and onForegroundActivityChanged restarts it when such an Activity returns.
            cancelForceCloseJob(TimerCancelledException())
            foregroundStopJob?.cancel()
            foregroundStopJob = coroutineScope.launch {
                // Feeds the combine in onAdDisplay. With no collector active, this emission is
                // dropped because the flow has no replay.
                adDisplayFlow.emit(true)
            }
        }
    }

    /**
     * Starts the time limit after determining that the current
     * foreground activity is expected from the provided list [classNameList]
     */
    private fun onForegroundActivityChanged(activityRef: WeakReference<Activity>?) {
        activityRef?.get()?.let { activity ->
            if (!ForegroundActivityManager.getInstance().isMonitoredActivity(activity, classNameList)) return
            startTimeLimit()
        }
    }

    /**
     * Stops listening to foreground activity stopped events from the SDK
     */
    private fun registerForegroundStoppedListener() {
        // Despite its name, this removes the subscription.
        MibeFenCore.getInstance().configCache.unsubscribe(AdEvent2.APP_ON_FOREGROUND_ACTIVITY_STOPPED,
            ::onForegroundActivityStopped)
    }

    /**
     * Stops listening to foreground activity changes from the SDK
     */
    private fun registerForegroundChangedListener() {
        MibeFenCore.getInstance().configCache.unsubscribe(AdEvent2.APP_ON_FOREGROUND_ACTIVITY_CHANGED,
            ::onForegroundActivityChanged)
    }

    protected fun registerListeners() {
        registerForegroundStoppedListener()
        registerForegroundChangedListener()
    }

    /**
     * Set the publisher time limit, in seconds
     */
    fun setPublisherTimeout(amount: Long) {
        this.publisherTimeout = amount
    }

    fun getPublisherTimeout(): Long = publisherTimeout

    /**
     * Set a timer that will handle fullscreen Ad auto-close
     */
    protected open fun startForceCloseTimer() {
        if (forceCloseTimer == null) {
            // Created once and reused. Each prepareAction call starts it again with the current
            // timeout and dialog.
            forceCloseTimer = ForceCloseTimer(
                eventBus,
                coroutineScope,
                classNameList,
                AdEvent2.BEFORE_AD_FORCE_CLOSED_TIME_LIMIT,
                AdEvent2.ON_FULLSCREEN_AD_EXCEEDED_LIMIT_DURATION,
                activityCallback = activityCallback,
                foregroundClosable = getForegroundClosableObject
            )
        }
        forceCloseTimer?.start(publisherTimeout, dialogRef)
    }

    protected fun startTimeLimit() {
        // Zero or negative means no limit. releaseResources() sets it to 0, so later calls do
        // nothing once resources are released.
        if (publisherTimeout <= 0) {
            return
        }

        // Cancels the previous wait with TimerCancelledException, so its completion handler does
        // not call finish() and its elapsed time is kept in totalDuration.
        cancelForceCloseJob(TimerCancelledException())

        // Assign new job to timeLimitJob
        timeLimitJob = coroutineScope.launch {
            delayWithCancellationTracking()

            if (isActive) {
                // When the limiter is still running, the remaining work goes to it with the full
                // publisherTimeout, and performAction() is skipped.
                timeLimiter?.takeIf { it.isRunning() }?.apply {
                    start(publisherTimeout)
                    return@launch
                }
                // Otherwise perform the action
                performAction()
            }
        }

        // Finish unless the job was cancelled because the time limit was restarted
        timeLimitJob?.invokeOnCompletion { throwable ->
            if (throwable !is TimerCancelledException) {
                finish()
            }
        }
    }

    /**
     * Collects events to determine whether the action did interact user (impression)
     * You can use super() implementation without altering it.
     */
    protected open fun onAdDisplay(@Suppress(CommonConsts.STR_UNUSED_PARAMETER) ignore: Any?) {
        displayJob?.cancel() // Cancel previous coroutine before starting a new one

        displayJob = coroutineScope.launch {
            // combine emits nothing until both flows have emitted at least once. adDisplayFlow
            // emits on a monitored stop, and activityFlow emits on close. Every value emitted in
            // this class is true.
            combine(adDisplayFlow, activityFlow) { adDisplayed, activityDisplayed ->
                adDisplayed to activityDisplayed
            }.collect { (adDisplayed, activityDisplayed) ->
                // Ensure that the activity is displayed before continuing
                if (!this@FullscreenAdTimeLimit.activityDisplayed.get()) {
                    return@collect
                }

                // Report the ad result based on whether the ad and activity are displayed or failed
                val result = when {
                    adDisplayed && activityDisplayed -> TimeLimitResult.SUCCESS_TIME_LIMIT
                    else -> TimeLimitResult.FAILURE_TIME_LIMIT
                }

                // Add the result to the AdResultRegistry
                AdResultRegistry.getInstance().results[adFormat] = result
            }
        }
        MibeFenCore.getInstance().configCache.subscribe(AdEvent2.APP_ON_FOREGROUND_ACTIVITY_STOPPED,
            ::onForegroundActivityStopped)
        MibeFenCore.getInstance().configCache.subscribe(AdEvent2.APP_ON_FOREGROUND_ACTIVITY_CHANGED,
            ::onForegroundActivityChanged)
        startTimeLimit()
    }

    protected open fun onAdBlocked(@Suppress(CommonConsts.STR_UNUSED_PARAMETER) ignore: Array<AdBlockReason>?) {
        stop()
    }

    /**
     * Collects close events in order to stop the [TimeLimiter]
     * You can use super() implementation without altering it.
     */
    protected open fun onAdClosed(@Suppress(CommonConsts.STR_UNUSED_PARAMETER) ignore: Any?) {
        closeJob?.cancel() // Cancel previous coroutine if active
        closeJob = coroutineScope.launch {
            activityFlow.emit(true)
        }
        stop()
        finish()
    }

    /**
     * Collect dialog displays, we are registering it in order
     * to perform close action if required in the future.
     * You can use super() implementation without altering it.
     */
    protected open fun onAdDisplayDialog(dialog: Dialog?) {
        // A null dialog keeps any previously stored reference. The time limit restarts either way.
        dialog?.let {
            dialogRef = WeakReference(it)
        }
        startTimeLimit()
    }

    protected open fun onAdDisplayActivity(activity: Activity?) {
        // Implementation can be used to keep track of which event happen
    }

    /**
     * We are registering from Ad-Displayed onwards, in order to limiter to work
     * from the blink of an eye of the Ad firing up until close is reported and way further
     */
    override fun <T> prepareAction(ad: Any?, callback: ((T) -> Unit)?) {
        startForceCloseTimer()
    }

    private val activityCallback = object : ActivityCallbackListener {
        override fun onActivityDisplayed(activity: WeakReference<Activity>) {
            // Unsubscribes the foreground stopped and changed listeners that onAdDisplay
            // subscribed.
            registerListeners()
            activityDisplayed.set(true)
        }

        override fun onActivityNotFound() {
            // Reports are suppressed until at least 4000 ms of time-limit wait has been recorded
            // in totalDuration.
            if (totalDuration.get() < TimeUnit.SECONDS.toMillis(4)) {
                return
            }
            AdErrorReporter.report(
                ReportReason.TL_ACTIVITY_NOT_FOUND,
                buildErrorInfo("Can not extract Ad Activity in time limit"),
            )
        }

        override fun onActivityNotFound(mainInfo: String, extractedActivityClassName: String) {
            if (totalDuration.get() < TimeUnit.SECONDS.toMillis(4)) {
                return
            }
            AdErrorReporter.report(
                ReportReason.TL_ACTIVITY_NOT_FOUND,
                buildErrorInfo("$mainInfo [$extractedActivityClassName]"),
            )
        }

        private fun buildErrorInfo(errorInfo: String): String {
            return errorInfo +
                "\nForeground Activity: ${ForegroundActivityManager.getInstance().currentActivity?.javaClass?.name}" +
                "\nIs App in foreground: ${ForegroundActivityManager.getInstance().isInForeground}" +
                "\nIs Activity Callback Registered: ${ForegroundActivityManager.getInstance().isStarting}" +
                "\nExpected Activities[${classNameList.joinToString(",")}]" +
                "\nMediation [$mediation]" +
                "\nAdNetwork [$adNetwork]" +
                "\nAdFormat [$adFormat]" +
                "\nPublisherTimeout [$publisherTimeout]" +
                "\nTotalDuration [$totalDuration]"
        }
    }

    override fun stop() {
        releaseResources()
    }

    override fun releaseResources() {
        // Removes both foreground listeners before the jobs and timers are torn down.
        registerListeners()

        publisherTimeout = 0
        getForegroundClosableObject = null
        dialogRef?.clear()
        cancelForceCloseJob()
        eventBus = null

        foregroundStopJob?.cancel()
        foregroundStopJob = null

        closeJob?.cancel()
        closeJob = null

        displayJob?.cancel()
        displayJob = null

        forceCloseTimer?.stop()
        forceCloseTimer = null

        timeLimiter?.stop()
        timeLimiter = null

        finish()
    }

    private suspend fun delayWithCancellationTracking() {
        val currentTimestamp: Long = System.currentTimeMillis()
        try {
            // Waits for the part of the limit not used yet: publisherTimeout is in seconds and
            // totalDuration in milliseconds. For example, a 10 s limit with 3000 ms already used
            // gives a delay of 7000 ms. Only a cancelled wait adds to totalDuration.
            delay(
                TimeUnit.SECONDS.toMillis(publisherTimeout) - totalDuration.get(),
            )
        } catch (e: CancellationException) {
            // On cancellation, the elapsed time is added before rethrowing, so the next
            // startTimeLimit resumes the countdown instead of restarting it. For example, with
            // 7000 ms left and a cancel after 2500 ms, totalDuration becomes 5500 and the next
            // wait is 4500 ms.
            totalDuration = AtomicLong(totalDuration.get() + System.currentTimeMillis() - currentTimestamp)
            throw e
        }
    }

    private fun cancelForceCloseJob(cancellationException: CancellationException? = null) {
        timeLimitJob?.cancel(cancellationException)
        timeLimitJob = null
    }
}
