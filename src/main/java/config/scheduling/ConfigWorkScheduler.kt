package config.scheduling

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import androidx.work.BackoffPolicy
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import app.logging.collectionLogger
import app.logging.inventoryLogger
import app.telemetry.TelemetryService
import com.elvelin.inventory.navidad.a11.config.work.worker.A11ConfigImmediateWorker
import com.elvelin.inventory.navidad.a11.config.work.worker.A11ConfigPeriodicRefreshWorker
import java.util.concurrent.TimeUnit
import kotlin.math.max
import javax.inject.Provider
import kotlin.time.Duration
import timber.log.Timber

/**
 * WorkManager-based [ConfigScheduler].
 *
 * Enqueues `WORK_PERIODIC_NAME` and `WORK_IMMEDIATE_NAME` as unique one-off
 * work with [ExistingWorkPolicy.REPLACE], both requiring a connected network.
 */
class ConfigWorkScheduler(
    private val appContext: Context,
    private val telemetryService: Provider<TelemetryService>,
) : ConfigScheduler {
    /** Source of truth for the current scheduler enabled state.
     *  Set via [setEnabled]. Default is `true`. */
    private var enabled: Boolean = true

    /** Time source for the periodic refresh delay. */
    private val clock: () -> Long = { System.currentTimeMillis() }

    /**
     * When disabled, this returns without touching work that is already enqueued. With REPLACE,
     * each call drops the pending request and restarts the delay.
     */
    override fun schedulePeriodicRefresh(context: Context, lastFetchEpochMs: Long, refreshInterval: Duration) {
        if (!isEnabled()) return
        // Route WorkManager calls through the application context, whatever
        // kind of Context the caller passed.
        val safeContext = context.applicationContext
        try {
            val workManager = WorkManager.getInstance(safeContext)
            val nowMs = clock()
            val intervalMs = refreshInterval.inWholeMilliseconds
            // With lastFetchEpochMs 1000 and intervalMs 5000, dueAtMs is 6000. At nowMs 7000,
            // delayMs is 0, so the work runs once a network is connected.
            val dueAtMs = lastFetchEpochMs + intervalMs
            // delayMs = max(0, dueAt - now)
            val delayMs = max(0L, dueAtMs - nowMs)
            val workRequest = OneTimeWorkRequestBuilder<A11ConfigPeriodicRefreshWorker>()
                .setConstraints(networkConstraints)
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .addTag("A11_CONFIG_PERIODIC_TAG")
                .build()
            workManager.enqueueUniqueWork(
                WORK_PERIODIC_NAME, ExistingWorkPolicy.REPLACE, workRequest
            )
        } catch (t: Throwable) {
            // In debuggable builds with no initializer, this call re-throws, so the failure
            // reaches the caller.
            reportInitFailure(safeContext, t)
        }
    }

    /**
     * Shared handler for a failure to get or use the WorkManager instance.
     *
     * When the `WorkManagerInitializer` startup provider is missing and the
     * application does not implement [Configuration.Provider], WorkManager is
     * treated as not initialized: debuggable builds report it and re-throw
     * [cause], other builds report it via [TelemetryService.reportFailure]
     * and log an error.
     *
     * Otherwise the failure is treated as a startup race and is only logged
     * and reported.
     */
    private fun reportInitFailure(context: Context, cause: Throwable) {
        // WorkManager can initialize itself either through the startup provider's metadata or
        // through a Configuration.Provider application. With neither, it never will.
        val looksLikeStartupRace = hasInitializerProvider(context)
                || context.applicationContext is Configuration.Provider
        if (looksLikeStartupRace) {
            Timber.inventoryLogger("conf").error(
                cause,
                "[ConfigWorkScheduler] WorkManager not ready yet (startup race), skipping scheduling; recovers on next foreground"
            )
            telemetryService.get().reportFailure("WorkManager not yet ready!")
        } else {
            if (isDebuggable(context)) {
                telemetryService.get().reportFailure("WorkManager is not initialized (debug)")
                // This throw escapes the caller's catch block and propagates out of the schedule
                // or cancel method.
                throw cause
            }
            telemetryService.get().reportFailure("WorkManager is not initialized!")
            Timber.collectionLogger("conf").error(
                cause,
                "WorkManager is not initialized: the WorkManagerInitializer startup provider is removed " + "from the manifest and the Application does not implement Configuration.Provider. " + "SDK background config refresh is disabled."
            )
        }
    }

    private fun isDebuggable(context: Context): Boolean =
        (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0

    private fun hasInitializerProvider(context: Context): Boolean {
        // Any failure here, including the provider not being found, counts as having no provider.
        return try {
            val cn = ComponentName(context, "androidx.startup.InitializationProvider")
            val info = context.packageManager.getProviderInfo(
                cn, PackageManager.GET_META_DATA,
            )
            val meta = info.metaData
            meta != null && meta.containsKey("androidx.work.WorkManagerInitializer")
        } catch (e: Throwable) {
            false
        }
    }

    override fun scheduleImmediateRetry(context: Context, backoffDelay: Duration) {
        if (!isEnabled()) return
        // Normalize to applicationContext (see schedulePeriodicRefresh).
        val safeContext = context.applicationContext
        try {
            val workManager = WorkManager.getInstance(safeContext)
            val workRequest = OneTimeWorkRequestBuilder<A11ConfigImmediateWorker>()
                .setConstraints(networkConstraints)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL, backoffDelay.inWholeMilliseconds, TimeUnit.MILLISECONDS
                )
                .addTag("A11_CONFIG_IMMEDIATE_TAG")
                .build()
            workManager.enqueueUniqueWork(
                WORK_IMMEDIATE_NAME, ExistingWorkPolicy.REPLACE, workRequest
            )
        } catch (t: Throwable) {
            reportInitFailure(safeContext, t)
        }
    }

    override fun cancelAll() {
        // This uses the constructor context and ignores enabled, so setEnabled(false) can still
        // cancel.
        val safeContext = appContext
        try {
            val workManager = WorkManager.getInstance(safeContext)
            workManager.cancelUniqueWork(WORK_IMMEDIATE_NAME)
            workManager.cancelUniqueWork(WORK_PERIODIC_NAME)
        } catch (t: Throwable) {
            reportInitFailure(safeContext, t)
        }
    }

    /**
     * Returns the current scheduler enabled state; `true` by default.
     */
    fun isEnabled(): Boolean = enabled

    override fun setEnabled(enabled: Boolean) {
        // cancelAll does not check the flag, so disabling always clears both unique names.
        // Re-enabling enqueues nothing until the next schedule call.
        if (!enabled) cancelAll()
        this@ConfigWorkScheduler.enabled = enabled
    }

    companion object {
        const val WORK_PERIODIC_NAME: String = "A11_CONFIG_PERIODIC"
        const val WORK_IMMEDIATE_NAME: String = "A11_CONFIG_IMMEDIATE"
        /**
         * Shared by both requests. Enqueued work waits until a network is connected.
         */
        private val networkConstraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED).build()
    }
}
