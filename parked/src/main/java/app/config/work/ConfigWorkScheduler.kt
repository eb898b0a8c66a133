package app.config.work

import android.content.ComponentName
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import androidx.annotation.RestrictTo
import androidx.work.BackoffPolicy
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.logging.componentLogger
import app.logging.itemLogger
import telemetry.TelemetryService
import com.elvelin.inventory.navidad.a11.config.work.worker.A11ConfigImmediateWorker
import com.elvelin.inventory.navidad.a11.config.work.worker.A11ConfigPeriodicRefreshWorker
import inject.SharedPrefsProvider
import response.AdResponse
import java.util.concurrent.TimeUnit
import kotlin.math.max
import logtags.LogTags

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal class ConfigWorkScheduler(
    private val appContext: Context,
    private val telemetryService: SharedPrefsProvider<TelemetryService>,
) : ConfigScheduler {
    private val clock: (() -> Long) = { System.currentTimeMillis() }

    private var enabled: Boolean = true

    fun isEnabled(): Boolean = enabled

    override fun scheduleImmediateRefresh(context: Context, backoffDelay: Long) {
        // When disabled, returns without queuing anything.
        if (!isEnabled()) return
        val appContext = context.applicationContext
        try {
            // The backoff is bounded by clampMillis, and WorkManager also keeps it within its own
            // minimum and maximum backoff.
            val request =
                OneTimeWorkRequest.Builder(A11ConfigImmediateWorker::class.java)
                    .setConstraints(networkConstraints)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, AdResponse.clampMillis(backoffDelay), TimeUnit.MILLISECONDS)
                    .addTag(IMMEDIATE_TAG)
                    .build()
            // REPLACE cancels any pending immediate refresh and queues this one, so at most one
            // exists under IMMEDIATE_WORK.
            WorkManager.getInstance(appContext).enqueueUniqueWork(IMMEDIATE_WORK, ExistingWorkPolicy.REPLACE, request)
        } catch (t: Throwable) {
            // getInstance throws when WorkManager is not initialized; the throwable goes to
            // handleUninitialized instead of propagating.
            handleUninitialized(appContext, t)
        }
    }

    /**
     * Queues one worker run at `lastFetchEpochMs` + `refreshInterval` (or right away if that time has
     * passed), REPLACE-ing any pending run.
     */
    override fun schedulePeriodicRefresh(context: Context, lastFetchEpochMs: Long, refreshInterval: Long) {
        if (!isEnabled()) return
        val appContext = context.applicationContext
        try {
            // Delay until the refresh is due, floored at 0 so an overdue refresh runs at once.
            // Example: last fetch 1,000,000, interval 3,600,000, now 2,000,000 gives 2,600,000 ms;
            // now 5,000,000 gives 0.
            val initialDelay = max(
                0L,
                lastFetchEpochMs + AdResponse.clampMillis(refreshInterval) - clock()
            )
            val request =
                OneTimeWorkRequest.Builder(A11ConfigPeriodicRefreshWorker::class.java)
                    .setConstraints(networkConstraints)
                    .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
                    .addTag(PERIODIC_TAG)
                    .build()
            // REPLACE drops the previously queued run, so each call moves the single pending
            // refresh to the new due time.
            WorkManager.getInstance(appContext)
                .enqueueUniqueWork(PERIODIC_WORK, ExistingWorkPolicy.REPLACE, request)
        } catch (t: Throwable) {
            handleUninitialized(appContext, t)
        }
    }

    /** Cancels both pending refresh works. */
    override fun cancelAll() {
        // No context is passed in, so the constructor's context is used.
        val context = appContext
        try {
            val wm = WorkManager.getInstance(context)
            wm.cancelUniqueWork(IMMEDIATE_WORK)
            wm.cancelUniqueWork(PERIODIC_WORK)
        } catch (t: Throwable) {
            handleUninitialized(context, t)
        }
    }

    /** False cancels all pending work and blocks future enqueues. */
    override fun setEnabled(value: Boolean) {
        // Re-enabling does not restore cancelled work; both refreshes must be scheduled again.
        if (!value) cancelAll()
        enabled = value
    }

    /**
     * Handles a failure to obtain [WorkManager]:
     *
     * - The `WorkManagerInitializer` startup provider is not registered and the Application does not
     * implement [Configuration.Provider] -> WorkManager cannot be initialized. A debuggable build
     * rethrows; otherwise background config refresh is reported as disabled.
     * - Otherwise WorkManager is treated as not ready yet and scheduling is skipped.
     */
    private fun handleUninitialized(appContext: Context, cause: Throwable) {
        val provider = hasWorkManagerInitializer(appContext)
        val hasConfigProvider = appContext.applicationContext is Configuration.Provider
        when {
            // No startup provider and no on-demand Configuration.Provider: WorkManager can never initialize.
            !provider && !hasConfigProvider -> if (isDebuggable(appContext)) {
                telemetryService.get().record("WorkManager is not initialized (debug)")
                throw cause
            } else {
                this.telemetryService.get().record("WorkManager is not initialized!")
                componentLogger(tag = LogTags.CONFIG, prefix = "conf").warn(
                    t = cause,
                    msg =
                        "WorkManager is not initialized: the WorkManagerInitializer startup " +
                                "provider is removed from the manifest and the Application does not implement " +
                                "Configuration.Provider. SDK background config refresh is disabled.",
                )
            }

            // WorkManager can be initialized but is not ready yet.
            else -> {
                // An initializer path exists, so the failure is treated as temporary. Nothing
                // retries here.
                itemLogger(tag = LogTags.CONFIG, prefix = "conf").warn(
                    t = cause,
                    msg = "[ConfigWorkScheduler] WorkManager not ready yet (startup race), skipping scheduling; recovers on next foreground",
                )
                this.telemetryService.get().record("WorkManager not yet ready!")
            }
        }
    }

    private fun isDebuggable(context: Context): Boolean = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /**
     * Whether the library's `WorkManagerInitializer` is registered in the meta-data of the
     * `androidx.startup.InitializationProvider` content provider.
     * Swallows lookup errors and reports `false`.
     */
    private fun hasWorkManagerInitializer(context: Context): Boolean = runCatching {
        // getProviderInfo throws NameNotFoundException when the provider is absent from the
        // manifest; runCatching turns that into false.
        val component = ComponentName(context, "androidx.startup.InitializationProvider")
        val info = context.packageManager.getProviderInfo(component, PackageManager.GET_META_DATA)
        // Null metaData counts as not registered.
        info.metaData?.containsKey("androidx.work.WorkManagerInitializer") == true
    }.getOrDefault(false)

    companion object {
        // Unique work names. REPLACE and cancelUniqueWork act per name, so renaming these leaves
        // work already queued under the old names untouched by cancelAll.
        private const val IMMEDIATE_WORK = "A11_CONFIG_IMMEDIATE"
        private const val PERIODIC_WORK = "A11_CONFIG_PERIODIC"
        private const val IMMEDIATE_TAG = "A11_CONFIG_IMMEDIATE_TAG"
        private const val PERIODIC_TAG = "A11_CONFIG_PERIODIC_TAG"

        // ALWAYS keep the network constraint for both works.
        private val networkConstraints =
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
    }
}
