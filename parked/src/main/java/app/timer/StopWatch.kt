package app.timer

import logging.Logs
import androidx.annotation.VisibleForTesting
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicInteger

/**
 * A countdown timer that has a time limit and an elapsed time.
 * The timer can be started and stopped without resetting the elapsed time.
 */
@androidx.annotation.RestrictTo(androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP)
internal class StopWatch(private val stopWatchTimerCallback: StopWatchTimerCallback, timerThreadName: String) {

    private var timerTask: TimerTask? = null

    @Volatile
    private var running = false
    private var startTime: Long = 0
    private var elapsedMillis: Long = 0

    /**
     * Each stopwatch owns its own timer thread, named with a process-wide id, such as "name-0" or
     * "name-1".
     */
    private val timer =
        Timer(timerThreadName + "-" + nextId())


    /**
     * Goes negative once the limit is passed. For example, a 5000 ms limit with 6200 ms elapsed
     * gives -1200.
     */
    fun remainingMillis(timeLimitMillis: Long): Long {
        return timeLimitMillis - getElapsedMillis()
    }

    /**
     * Resets the elapsed time to zero.
     */
    @VisibleForTesting
    @Synchronized
    fun reset() {
        elapsedMillis = 0
        startTime = System.currentTimeMillis()
        running = false
    }

    /**
     * Returns the elapsed time in milliseconds.
     *
     * @return Elapsed time in milliseconds.
     */
    @Synchronized
    fun getElapsedMillis(): Long {
        // The running interval is folded in first, so the value is current even while the
        // stopwatch runs.
        updateElapsed()
        Logs.getLogger().debug("Timer elapsed time ${elapsedMillis} milliseconds")
        return elapsedMillis
    }

    /**
     * Sets the elapsed time to the given value and stops the timer.
     *
     * @param millis Elapsed time in milliseconds.
     */
    @Synchronized
    fun setElapsedMillis(millis: Long) {
        // Stopping first means a pending timeout cannot fire after the elapsed time is
        // overwritten.
        stop()
        elapsedMillis = millis
        startTime = System.currentTimeMillis()
    }

    /**
     * Stops the timer, optionally resets the elapsed time and starts the timer if the time limit is positive.
     * A non-positive time limit notifies the callback right away.
     *
     * @param limitMillis Time limit in milliseconds.
     * @param resetElapsed Whether the elapsed time is reset first.
     */
    @Synchronized
    fun start(limitMillis: Long, resetElapsed: Boolean) {
        stop()

        if (resetElapsed)
            reset()

        // A non-positive limit reports onFinished(false) on the caller's thread and schedules
        // nothing.
        if (limitMillis <= 0L) {
            stopWatchTimerCallback.onFinished(false)
            return
        }

        if (!running) {
            running = true
            startTime = System.currentTimeMillis()
            // The delay counts from now. Elapsed time kept with resetElapsed false does not
            // shorten it.
            scheduleTimeout(limitMillis)
        }
    }

    /**
     * Schedules a timeout task to execute after the given delay.
     *
     * @param limitMillis Delay in milliseconds.
     */
    @VisibleForTesting
    @Synchronized
    internal fun scheduleTimeout(limitMillis: Long) {
        timerTask = object : TimerTask() {
            override fun run() {
                // Runs on the timer thread, so onFinished(true) is delivered there, not on the
                // thread that started the stopwatch.
                updateElapsed()
                running = false
                stopWatchTimerCallback.onFinished(true)
            }
        }
        timer.schedule(timerTask, limitMillis)
    }

    /**
     * Stops the timer.
     */
    @Synchronized
    fun stop() {
        // The pending timeout is cancelled, so at most one task is scheduled at a time.
        timerTask?.cancel()

        if (running) {
            updateElapsed()
            running = false
        }
    }

    /**
     * Updates the elapsed time.
     */
    @Synchronized
    private fun updateElapsed() {
        if (running) {
            // The checkpoint moves forward after each addition so no interval is counted twice.
            // For example, starting at 1000 and updating at 1500 adds 500.
            elapsedMillis += System.currentTimeMillis() - startTime
            startTime = System.currentTimeMillis()
        }
    }

    companion object {
        // Counter for unique stopwatch identifier.
        private val counter = AtomicInteger(0)

        /**
         * getAndIncrement returns the previous value, so ids start at 0.
         */
        private fun nextId(): Int {
            return counter.getAndIncrement()
        }
    }
}
