package config.scheduling

import android.content.Context
import kotlin.time.Duration

/**
 * Scheduling of the config refresh workers.
 *
 * Contract details encoded in [ConfigWorkScheduler]'s implementation:
 * - [schedulePeriodicRefresh] delay = max(0, (lastFetchEpochMs + refreshInterval) - nowMs).
 * - [cancelAll] unenqueues `A11_CONFIG_PERIODIC` and `A11_CONFIG_IMMEDIATE`.
 */
interface ConfigScheduler {

    /**
     * Enqueues the periodic refresh worker via WorkManager, delayed until
     * `lastFetchEpochMs + refreshInterval`.
     */
    fun schedulePeriodicRefresh(context: Context, lastFetchEpochMs: Long, refreshInterval: Duration)

    /**
     * Enqueues the immediate config worker via WorkManager with exponential
     * backoff. Replaces an in-flight one with the same unique name.
     */
    fun scheduleImmediateRetry(context: Context, backoffDelay: Duration)

    /**
     * Cancels both `A11_CONFIG_PERIODIC` and `A11_CONFIG_IMMEDIATE` unique-
     * name enqueues.
     */
    fun cancelAll()

    /**
     * Updates the runtime enabled flag. When [enabled] is `false`, also
     * calls [cancelAll] to remove any in-flight enqueues.
     */
    fun setEnabled(enabled: Boolean)
}
