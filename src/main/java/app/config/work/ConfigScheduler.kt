package app.config.work

import android.content.Context
import androidx.annotation.RestrictTo

/**
 * Schedules the two background config work items:
 *  - a one-shot immediate refresh with exponential backoff, and
 *  - a one-shot refresh queued for the time the current config is due for a refresh.
 *
 * Both require a connected network and run in WorkManager.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal interface ConfigScheduler {
    /** Enqueue an immediate one-shot refresh with exponential backoff. */
    public fun scheduleImmediateRefresh(context: Context, backoffDelay: Long)

    /**
     * Enqueue a single one-shot refresh to run `refreshInterval` after `lastFetchEpochMs`,
     * REPLACE-ing any pending refresh.
     */
    public fun schedulePeriodicRefresh(context: Context, lastFetchEpochMs: Long, refreshInterval: Long)

    /**
     * Cancels both pending refresh works, immediate and periodic. Unlike the schedule calls, the
     * implementation does not check the enabled flag, so setEnabled(false) can rely on it.
     */
    public fun cancelAll()

    /** Toggles WorkManager work enqueuing entirely. */
    public fun setEnabled(value: Boolean)
}
