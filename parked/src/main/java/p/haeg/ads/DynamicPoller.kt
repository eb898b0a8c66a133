/*
 * Runs a value producer over and over in a coroutine until it returns non-null, the attempt limit
 * is reached or the timeout passes, then passes the result to a callback. create builds the poller
 * and launches start, which picks a starting delay (from a key-value cache when params.key is
 * set), polls with growing waits, delivers the result on params.dispatcher and records how long a
 * successful poll took. A watchdog job cancels the poll job 2 ms after the timeout.
 * waitHereToFinish blocks a non-main thread until the poll job ends.
 */
package p.haeg.ads

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.*

internal class DynamicPoller<T> private constructor(val params: PollerParams) {

    companion object {
        fun <T> create(
            dynamicPollerParams: PollerParams,
            content: () -> T?,
            callback: (T?) -> Unit
        ): DynamicPoller<T> {
            return DynamicPoller<T>(dynamicPollerParams).start(content, callback)
        }
    }

    private var entry: PollerState? = null
    private var pollJob: Job? = null
    private var watchdogJob: Job? = null
    private var attemptCounter = AtomicInteger(0)
    private var currentDelay: Long = 0
    private var cacheKey: String? = null
    init {
        currentDelay = params.initialDelay
        // A null key leaves cacheKey null, which turns off both loading and saving of delays.
        cacheKey = params.key?.let { "dynamic_poller_durations_$it" }
    }

    fun cancelPolling() {
        pollJob?.cancel()
        pollJob = null
        cancelWatchdog()
    }

    private fun cancelWatchdog() {
        watchdogJob?.cancel()
        watchdogJob = null
    }

    private fun isMaxAttemptsReached(): Boolean {
        val count = attemptCounter.get()
        // A maxAttempts of zero or less never matches, so there is no limit; with 3, polling stops
        // once the counter reaches 3.
        return params.maxAttempts in 1..count
    }

    private fun startWatchdog() {
        watchdogJob = params.scope.launch {
            delay(params.timeout + 2)
            pollJob?.cancel()
        }
    }
    private fun loadDelay(): Long {
        cacheKey?.let {
            if (it.isBlank()) return currentDelay
            // If the stored state yields no delay, a fresh PollerState is created so that
            // saveDelay still has an entry to update.
            entry = PollerState.fromJson(KeyValueStore.instance.getString(it, null))
            val storedDelay = entry?.delayOr(currentDelay)
            if (storedDelay != null) {
                return storedDelay
            } else {
                entry = PollerState()
            }
        }
        return currentDelay
    }

    private fun saveDelay(duration: Long) {
        if (duration < 0L) return
        cacheKey?.let { key ->
            if (key.isBlank()) return
            entry?.let {
                it.addDuration(duration)
                // Saving only happens when loadDelay set entry first, since entry starts out null.
                KeyValueStore.instance.putString(cacheKey!!, it.toJSON().toString())
            }
        }
    }

    private fun computeNextDelay(currentDelay: Long, delayMultiplier: Int): Long {
        var delay = currentDelay
        attemptCounter.incrementAndGet()
        // Every multiplier-th attempt grows the delay. With multiplier 2 and delay 0, attempt 1
        // keeps 0, attempt 2 sets it to 2 ms, attempt 3 keeps 2 and attempt 4 doubles it to 4.
        if (attemptCounter.get() % delayMultiplier == 0) {
            delay = if (delay == 0L) {
                attemptCounter.get().toLong()
            } else {
                delay * 2 // Exponential backoff
            }
        }
        return delay
    }

    private fun <T> checkResult(result: T?, pollingDuration: Long) {
        result?.apply { }
    }

    private fun deliverResult(result: T?, pollingDuration: Long, onResult: ((T?) -> Unit)?) {
        checkResult(result, pollingDuration)
        onResult?.invoke(result)
    }

    private suspend fun startPollingWithTimeoutAndMeasureDuration(content: () -> T?): Pair<T?, Long> {
        val startTime = System.currentTimeMillis()
        val result: T? = startPollingWithTimeout(content)
        val totalDuration = System.currentTimeMillis() - startTime
        cancelWatchdog()
        // A null result reports -1 so that saveDelay skips it.
        return result to if (result == null) -1L else totalDuration
    }

    private suspend fun startPollingWithTimeout(content: () -> T?): T? = withTimeoutOrNull(params.timeout) {
        startWatchdog()
        if (!isActive) return@withTimeoutOrNull null
        // The first call to content comes only after the starting delay has passed.
        delay(currentDelay)
        while (true) {
            val result = content()
            if (result != null) return@withTimeoutOrNull result
            currentDelay = computeNextDelay(currentDelay, params.multiplier)
            if (isMaxAttemptsReached() || !isActive) return@withTimeoutOrNull null
            delay(currentDelay)
        }
        null
    }

    fun start(content: () -> T?, callback: (T?) -> Unit): DynamicPoller<T> {
        pollJob = params.scope.launch(params.context) {
            // The cached or initial delay is capped at timeout minus 100; a timeout of
            // 500 gives a first wait of at most 400 ms.
            currentDelay = loadDelay().coerceAtMost(params.timeout - 100)
            val (result: T?, totalDuration: Long) = startPollingWithTimeoutAndMeasureDuration(content)
            supervisorScope {
                // The callback is invoked directly when the launch context already equals the
                // dispatcher; otherwise it switches to the dispatcher first.
                if(params.context == params.dispatcher) {
                    deliverResult(result, totalDuration, callback)
                } else {
                    withContext(params.dispatcher) {
                        deliverResult(result, totalDuration, callback)
                    }
                }
            }
            // If the job was cancelled during delivery, this throws and the duration is not saved.
            ensureActive()
            saveDelay(totalDuration)
        }
        return this
    }

    fun waitHereToFinish(allowOnMainThread: Boolean = true) {
        SafeRunner.run {
            val isMainThread = ClassChecker.isMainThread()
            // On the main thread this never blocks; it only throws when not allowed
            if (isMainThread) {
                if (!allowOnMainThread) {
                    throw IllegalStateException(
                        "waitHereToFinish() cannot be called from main thread as it would block the UI and cause ANR. Use a background thread instead!"
                    )
                }
                return@run
            }
            // Blocks the calling thread until the poll job finishes; it returns at once when no
            // job was started.
            runBlocking {
                pollJob?.join()
            }
        }
    }
}
