package welvatia

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Schedules PlaybackHook actions based on accumulated playback time.
 * - Time measurement begins from the first resume() call.
 * - Pausing stops the clock; resuming continues from the same accumulated position.
 * - Hooks with durationMs == null are run right away on resume().
 */
class PlaybackProgressHookScheduler(
    private val scope: CoroutineScope,
    vararg hooks: PlaybackHook
) {

    /**
     * Holds the hooks that have not run yet; each one is removed when its action runs.
     */
    private var hooks = hooks.toList()          // Pending hooks only
    private var jobs: List<Job> = emptyList()  // Active jobs
    private var accumulatedMs: Long = 0L       // Accumulated playback time
    private var startedAt: Long? = null       // Timestamp of last resume (SystemClock)

    fun pause() {
        startedAt?.let { start ->
            val delta = SystemClock.elapsedRealtime() - start
            accumulatedMs += delta
            startedAt = null

            // Cancel running delays
            jobs.forEach { it.cancel() }
            jobs = emptyList()
        }
    }

    fun resume() {
        // Resuming while already running is a no-op, so the start timestamp is not reset.
        if (startedAt != null) return

        // Cancel pending delays
        jobs.forEach { it.cancel() }
        jobs = emptyList()

        // Runs the null-duration hooks and those already reached before the clock starts. With
        // none left, startedAt stays null and later pauses add no time.
        dropExpired()
        if (hooks.isEmpty()) return

        startedAt = SystemClock.elapsedRealtime()

        jobs = hooks.mapNotNull { hook ->
            hook.durationMs?.let { target ->
                val remaining = target - accumulatedMs
                if (remaining > 0L) {
                    scope.launch {
                        delay(remaining)
                        // The coroutine may run on another thread, so the hook list is only
                        // replaced under the scheduler's lock.
                        val due = synchronized(this@PlaybackProgressHookScheduler) {
                            (hook in hooks).also { hooks = hooks - hook } // Remove before execution
                        }
                        if (due) hook.action()
                    }
                } else {
                    hook.action()
                    synchronized(this@PlaybackProgressHookScheduler) {
                        hooks = hooks - hook
                    }
                    null
                }
            }
        }
    }

    @Synchronized
    private fun dropExpired() {
        val updated = mutableListOf<PlaybackHook>()
        hooks.forEach { hook ->
            val target = hook.durationMs
            if (target != null && target > accumulatedMs) {
                updated.add(hook)
            } else {
                hook.action() // Execute expired hooks and hooks without a duration
            }
        }
        hooks = updated
    }
}
