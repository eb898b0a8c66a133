/*
 * Sends the crashes that earlier processes saved to disk, and installs a handler that saves new
 * ones. reportAndInit launches a background pass that tracks and deletes each pending crash file.
 * When crash tracking is disabled, that pass deletes the whole crash directory instead. The
 * handler is installed on the calling thread at most once per process and chains to the default
 * handler it finds. Files it writes are read by a later reportAndInit call.
 */
package io.bidmachine

import android.content.Context
import io.bidmachine.protobuf.SdkCrashSignalConfig
import io.bidmachine.util.SdkDispatchers
import io.bidmachine.util.file.deleteFile
import io.bidmachine.util.file.readSafely
import io.bidmachine.util.toLongOrDefault
import io.bidmachine.utils.BMError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

internal object CrashTracker {
    private val dispatchers: SdkDispatchers = SdkDispatchers.default
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + dispatchers.io)
    private val crashTrackerStarted = AtomicBoolean(false)

    @JvmStatic
    fun reportAndInit(
        context: Context,
        crashSignalConfig: SdkCrashSignalConfig,
    ) {
        val appContext = context.applicationContext
        scope.launch {
            runCatching {
                if (crashSignalConfig.crashTrackingEnabled) {
                    reportPendingCrashes(appContext)
                } else {
                    deleteFile(appContext.crashDir())
                }
            }
        }
        if (!crashSignalConfig.crashTrackingEnabled) {
            return
        }
        // The atomic flag stops repeated calls from wrapping the handler in another
        // BidMachineExceptionHandler, which would save each crash more than once.
        if (crashTrackerStarted.compareAndSet(false, true)) {
            runCatching {
                Thread.setDefaultUncaughtExceptionHandler(
                    BidMachineExceptionHandler(
                        applicationContext = appContext,
                        baseUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler(),
                    ),
                )
            }
        }
    }

    /**
     * A missing start or finish key is sent as 0, and missing messages fall back to the default
     * constants.
     */
    private fun trackCrash(crash: Map<String, String>) {
        BidMachineTrackingObject()
            .trackEvent(
                TrackEventType.CrashReport,
                crash[CRASH_FILE_KEY_START_MS]?.toLongOrDefault() ?: 0,
                crash[CRASH_FILE_KEY_FINISH_MS]?.toLongOrDefault() ?: 0,
                null,
                null,
                BMError.handledException(
                    crash[CRASH_FILE_KEY_MESSAGE] ?: CRASH_DEFAULT_MESSAGE,
                    crash[CRASH_FILE_KEY_EXTENDED_MESSAGE] ?: CRASH_DEFAULT_EXTENDED_MESSAGE,
                ),
            )
    }

    fun reportPendingCrashes(appContext: Context) {
        for (crashFile in appContext.crashFiles()) {
            if (!crashFile.isFile) {
                continue
            }
            // A file whose read returns null is left on disk and tried again on a later pass.
            val content = crashFile.readSafely() ?: continue
            val parsed = content.parseCrash() ?: continue
            trackCrash(parsed)
            // The file is deleted only after its event has been tracked.
            crashFile.delete()
        }
    }
}
