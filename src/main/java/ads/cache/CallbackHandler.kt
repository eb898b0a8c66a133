package ads.cache

import ads.cache2.YieldOptimizerLog
import ads.cache2.toSecondsString
import adinfo.AdInfoRecord
import ad.adapter.AdAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineDispatcher
import kotlin.time.Duration

/**
 * Holds the pending callback and the optional notification timer for one worker.
 *
 * [start] may be called with `null` [notificationTimeout] to arm without a timer.
 */
internal class CallbackHandler(
    private val scope: CoroutineScope,
    private val mainDispatcher: CoroutineDispatcher,
    private val workerChannel: SendChannel<AdCommand>,
    private val logId: String,
) {
    /**
     * The callback is kept after a dispatch and cleared only by reset(). The armed flag is what
     * stops it from firing twice.
     */
    private var pendingCallback: AdCallListener? = null
    private var armed = false
    private var timerJob: Job? = null

    private fun log(msg: String) = YieldOptimizerLog.info("CallbackHandler", msg)

    private fun cancelTimer() {
        timerJob?.cancel()
        timerJob = null
    }

    /**
     * Cancel any running timer and reset state. Does NOT fire the callback.
     */
    fun reset() {
        // The timer is cancelled first, so a pending expiry can no longer reach the worker channel
        // after a reset.
        cancelTimer()
        armed = false
        pendingCallback = null
    }

    /**
     * Dispatch onAdReady to the pending callback. Only fires if [armed].
     * Reset-then-dispatch: state is cleared before the coroutine is launched.
     */
    fun dispatchLoaded(adInfo: AdInfoRecord, adapter: AdAdapter) {
        if (!armed) return
        val callback = pendingCallback ?: return
        log("dispatchLoaded: $logId")
        // Disarming before launching makes any later ready or error dispatch return early, so the
        // callback fires at most once per start().
        armed = false
        cancelTimer()
        // The callback was captured in a local, so a reset() or start() that runs before this
        // coroutine does still cannot change which listener is invoked.
        scope.launch(mainDispatcher) { callback.onAdReady(adInfo, adapter) }
    }

    /**
     * Dispatch onAdError to the pending callback. Only fires if [armed].
     * Reset-then-dispatch: state is cleared before the coroutine is launched.
     */
    fun dispatchFailed(error: FillResult) {
        if (!armed) return
        val callback = pendingCallback ?: return
        log("dispatchFailed: $logId, error=$error")
        armed = false
        cancelTimer()
        scope.launch(mainDispatcher) { callback.onLoadResult(error) }
    }

    /**
     * Store [callback] and arm the handler. If [notificationTimeout] is non-null, starts a timer
     * that sends [AdCommand.NotificationTimeoutExpired] to the worker when it fires.
     */
    fun start(callback: AdCallListener, notificationTimeout: Duration?) {
        // Cancelling first stops a timer from an earlier start() from sending an expiry against
        // the new arming.
        cancelTimer()
        pendingCallback = callback
        armed = true
        if (notificationTimeout != null) {
            log("startCallbackTimer: $logId, timeout=${notificationTimeout.toSecondsString()}")
            // On expiry the timer only notifies the worker through the channel and leaves the
            // handler armed. The worker decides what to do, and cancelTimer() can still cancel it
            // while it waits in send().
            timerJob = scope.launch {
                delay(notificationTimeout)
                log("handleCallbackTimerExpiry: $logId")
                workerChannel.send(AdCommand.NotificationTimeoutExpired)
            }
        }
    }

    /**
     * True while armed and waiting for a ready or error dispatch.
     * False before first start and after any dispatch.
     */
    val isArmed: Boolean get() = armed
}
