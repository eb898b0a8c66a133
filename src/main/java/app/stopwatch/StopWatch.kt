/*
 * Measures elapsed time across runs and calls a TimerCallback when a scheduled limit passes, using
 * its own java.util.Timer thread. accumulateElapsed adds time to elapsedMillis only while running
 * is set. Reads, cancels and the timeout task all call it before they clear running, so no stretch
 * of time is lost. The public methods are synchronized on the instance.
 */
package app.stopwatch

import adformat.siriusLogger
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicInteger

class StopWatch(private val callback: TimerCallback, timerThreadName: String) {

    private var elapsedMillis = 0L

    @Volatile
    private var running = false
    private var startTime = 0L
    /**
     * The shared counter gives each instance's timer thread a distinct suffix, such as name-0,
     * then name-1.
     */
    private var timer = Timer("$timerThreadName-${nextValue()}")
    private var task: TimerTask? = null

    @Synchronized
    fun reset() {
        elapsedMillis = 0L
        startTime = System.currentTimeMillis()
        running = false
    }

    /**
     * The result goes negative once the elapsed time passes the limit.
     */
    fun remainingMillis(timeLimitMillis: Long) = timeLimitMillis - getElapsedMillis()

    @Synchronized
    fun getElapsedMillis(): Long {
        accumulateElapsed()
        siriusLogger.debug("Timer elapsed time $elapsedMillis milliseconds")
        return elapsedMillis
    }

    @Synchronized
    fun setElapsedMillis(millis: Long) {
        // Cancels any pending timeout, then restarts the current stretch from now on top of the
        // given total.
        cancelTask()
        elapsedMillis = millis
        startTime = System.currentTimeMillis()
    }

    @Synchronized
    fun start(millis: Long, reset: Boolean) {
        cancelTask()
        if (reset) {
            reset()
        }
        // A non-positive limit reports onTimeout(false) at once and schedules nothing.
        if (millis <= 0) {
            callback.onTimeout(false)
        } else if (!running) {
            running = true
            startTime = System.currentTimeMillis()
            scheduleTask(millis)
        }
    }

    @Synchronized
    fun scheduleTask(millis: Long) {
        val timerTask = object : TimerTask() {
            override fun run() {
                // The final stretch is added before running is cleared, so a later
                // getElapsedMillis includes it.
                accumulateElapsed()
                running = false
                callback.onTimeout(true)
            }
        }
        task = timerTask
        timer.schedule(timerTask, millis)
    }

    @Synchronized
    fun cancelTask() {
        task?.cancel()
        if (running) {
            accumulateElapsed()
            running = false
        }
    }

    @Synchronized
    private fun accumulateElapsed() {
        if (running) {
            // For example, a start at 1000 and a read at 1600 add 600, then move startTime to 1600
            // so the next read counts only later time.
            elapsedMillis += (System.currentTimeMillis() - startTime)
            startTime = System.currentTimeMillis()
        }
    }

    companion object {
        private val counter = AtomicInteger(0)

        private fun nextValue() = counter.getAndIncrement()
    }
}
