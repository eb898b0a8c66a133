/*
 * Turns stored crash report rows into unique WorkManager jobs that run CrashReportUploadWorker
 * once a network is connected. Every enqueue path goes through enqueueWork. The paths differ only
 * in initial delay and in the policy used when a job with the same event name already exists. KEEP
 * leaves an existing job alone, while APPEND_OR_REPLACE chains the new request after it.
 * enqueueAllPending reschedules the rows the repository returns as pending and respects each row's
 * not-before time.
 */
package com.moloco.sdk.internal.error.crash.delivery

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.workDataOf
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.error.crash.data.CrashReportRepository
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentWorkScheduler
import java.util.concurrent.TimeUnit

internal class CrashReportDeliveryImpl(
    private val persistentWorker: PersistentWorkScheduler,
    private val repository: CrashReportRepository,
    private val nowMillis: () -> Long = System::currentTimeMillis,
) : CrashReportDelivery {

    /** Schedules delivery of the row once a network is available, keeping an already scheduled one. */
    override fun enqueue(rowId: Long, eventId: String) {
        enqueueWork(rowId, eventId, delayMs = 0L, policy = ExistingWorkPolicy.KEEP)
    }

    override fun enqueue(rowId: Long, eventId: String, delayMs: Long) {
        // APPEND_OR_REPLACE queues this request behind any unfinished work of the same name
        // instead of ignoring it. This lets the upload worker re-enqueue its own report while it
        // is still running.
        enqueueWork(rowId, eventId, delayMs, policy = ExistingWorkPolicy.APPEND_OR_REPLACE)
    }

    override suspend fun enqueueAllPending() {
        repository.findPending(nowMillis()).forEach { report ->
            val delayMs = (report.notBeforeMs - nowMillis()).coerceAtLeast(0L)
            enqueueWork(report.rowId, report.eventId, delayMs, policy = ExistingWorkPolicy.KEEP)
        }
    }

    fun enqueueWork(
        rowId: Long,
        eventId: String,
        delayMs: Long,
        policy: ExistingWorkPolicy,
    ) {
        try {
            val request = OneTimeWorkRequest.Builder(CrashReportUploadWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, DELAY_MS, TimeUnit.MILLISECONDS)
                .setInputData(
                    workDataOf(
                        CrashReportUploadWorker.ROW_ID_KEY to rowId,
                        CrashReportUploadWorker.EVENT_ID_KEY to eventId,
                    ),
                )
            if (delayMs > 0) request.setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
            persistentWorker.enqueueUnique(
                uniqueWorkName = workNameFor(eventId),
                policy = policy,
                request = request.build(),
            )
        } catch (t: Throwable) {
            MolocoLogger.error(TAG, "Failed to enqueue crash report delivery", t)
        }
    }

    // Unique work name for a crash event's delivery.
    fun workNameFor(eventId: String) = WORK_NAME_PREFIX + eventId

    companion object {
        const val TAG = "CrashReportDelivery"

        const val WORK_NAME_PREFIX = "moloco_crash_report_"
        const val DELAY_MS = 30_000L
    }
}
