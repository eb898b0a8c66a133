/*
 * Runs one upload attempt for a stored crash report and maps the result onto WorkManager's
 * success, retry or failure. The last-known switch in DeliveryPreferences is checked first. Only
 * when it is true are the row and event ids from the input data handed to the deliverer built by
 * DeliveryModule. Success and Dropped both end the work. Retry either re-enqueues the report for a
 * later time through deferUntil or asks WorkManager for a backoff retry.
 */
package com.moloco.sdk.internal.error.crash.delivery

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.moloco.sdk.internal.MolocoLogger

internal class CrashReportUploadWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        return try {
            val rowId = inputData.getLong(ROW_ID_KEY, NO_ROW_ID)
            val eventId = inputData.getString(EVENT_ID_KEY)
            // false stops the work for good. null means no value has been stored yet, so the
            // attempt is retried under the same budget as errors.
            when (DeliveryPreferences.isDeliveryEnabled(applicationContext)) {
                false -> {
                    MolocoLogger.info(TAG, "Crash report delivery disabled by last-known config — stopping")
                    Result.failure()
                }
                null -> {
                    MolocoLogger.info(TAG, "Crash report delivery deferred — config not yet known")
                    if (runAttemptCount >= MAX_ATTEMPTS) Result.failure() else Result.retry()
                }
                true -> {
                    // Without both ids there is nothing to upload, so the work finishes as success
                    // instead of retrying.
                    if (rowId == NO_ROW_ID || eventId == null) {
                        Result.success()
                    } else {
                        val deliverer = DeliveryModule.deliveryFactory(applicationContext)
                        when (val outcome = deliverer.deliver(rowId = rowId, source = "workmanager")) {
                            is DeliveryOutcome.Success -> Result.success()
                            is DeliveryOutcome.Dropped -> {
                                MolocoLogger.info(TAG, "Crash report dropped: ${outcome.reason}")
                                Result.success()
                            }
                            is DeliveryOutcome.Retry -> deferUntil(rowId, eventId, outcome.delayMs)
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            MolocoLogger.error(TAG, "Crash report delivery attempt failed", t)
            // runAttemptCount starts at 0, so with MAX_ATTEMPTS = 10 a report gets up to 11 runs
            // before failing.
            if (runAttemptCount >= MAX_ATTEMPTS) Result.failure() else Result.retry()
        }
    }

    /**
     * Re-enqueues the report to run at [notBeforeMs] when that time is still ahead; otherwise asks
     * WorkManager to retry this work.
     */
    fun deferUntil(
        rowId: Long,
        eventId: String,
        notBeforeMs: Long?,
    ): Result {
        val now = System.currentTimeMillis()
        // A time that is not strictly after now counts as none, so the worker falls back to
        // WorkManager's backoff retry.
        val notBefore = notBeforeMs?.takeIf { it > now }
        return if (notBefore == null) {
            Result.retry()
        } else {
            DeliveryModule.repositoryFactory(applicationContext)
                .enqueue(rowId = rowId, eventId = eventId, delayMs = notBefore - now)
            Result.success()
        }
    }

    companion object {
        const val TAG = "CrashReportUploadWorker"

        const val ROW_ID_KEY = "crash_report_row_id"
        const val EVENT_ID_KEY = "crash_report_event_id"
        const val NO_ROW_ID = -1L

        // Bounded retry budget so a persistently-failing report cannot retry forever.
        const val MAX_ATTEMPTS = 10
    }
}
