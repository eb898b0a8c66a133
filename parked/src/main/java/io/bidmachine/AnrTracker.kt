/*
 * Reports at most one ANR per call, taken from the platform's record of past process exits, as a
 * handled-exception tracking event. initAndReport reads the mark stored on the previous run,
 * stores the current time as the new mark, and passes the old mark to reportHistoricalAnrs.
 * reportHistoricalAnrs queries the exit records on a background IO coroutine and tracks the first
 * ANR newer than that mark. A mark of zero or below reports nothing, so the first run with
 * tracking enabled only sets a starting point.
 */
package io.bidmachine

import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import io.bidmachine.protobuf.SdkCrashSignalConfig
import io.bidmachine.util.SdkDispatchers
import io.bidmachine.util.getActivityManager
import io.bidmachine.utils.BMError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal object AnrTracker {
    private val dispatchers: SdkDispatchers = SdkDispatchers.default
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later report passes can
     * still run.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + dispatchers.io)

    @JvmStatic
    fun initAndReport(context: Context, crashSignalConfig: SdkCrashSignalConfig) {
        val appContext = context.applicationContext
        if (!crashSignalConfig.anrTrackingEnabled) {
            // Reset the stored timestamp while ANR tracking is disabled
            FailureCause.lastAnrTimestamp(appContext, 0)
            return
        }
        val lastAnrTimestamp = FailureCause.lastAnrTimestamp(appContext)
        FailureCause.lastAnrTimestamp(appContext, System.currentTimeMillis())
        reportHistoricalAnrs(appContext, lastAnrTimestamp)
    }

    private fun trackAnr(
        description: String?,
        startTime: Long,
        finishTime: Long,
    ) {
        // The event spans from the previous mark to the ANR's timestamp, and a null description is
        // sent as "ANR".
        BidMachineTrackingObject()
            .trackEvent(
                TrackEventType.AnrReport,
                startTime,
                finishTime,
                null,
                null,
                BMError.handledException(description ?: "ANR", null),
            )
    }

    fun reportHistoricalAnrs(appContext: Context, lastAnrTimestamp: Long) {
        // ApplicationExitInfo and getHistoricalProcessExitReasons exist only from Android R.
        if (lastAnrTimestamp <= 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return
        }
        val activityManager = appContext.getActivityManager() ?: return
        scope.launch {
            // Any exception from the system query or from tracking is caught here and dropped.
            runCatching {
                val exitReasons =
                    activityManager
                        .getHistoricalProcessExitReasons(
                            appContext.packageName,
                            0,
                            0,
                        ).sortedBy { exitReason -> exitReason.timestamp }
                // The list is sorted oldest first, so this finds the earliest ANR after the mark
                // and later ones in the same window are not sent. With mark 1000 and ANRs at 900,
                // 1500 and 2000, only 1500 is reported, spanning 1000 to 1500.
                val anr =
                    exitReasons.find { exitReason ->
                        exitReason.reason == ApplicationExitInfo.REASON_ANR &&
                            exitReason.timestamp > lastAnrTimestamp
                    }
                anr?.let { trackAnr(it.description, lastAnrTimestamp, it.timestamp) }
            }
        }
    }
}
