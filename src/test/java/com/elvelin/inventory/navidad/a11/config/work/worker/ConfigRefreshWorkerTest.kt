/*
 * Tests how A11ConfigPeriodicRefreshWorker reacts to a failed config fetch. runPeriodicWorker
 * installs a graph whose repository fails both fetches with a chosen ConfigError and whose
 * scheduler records each immediate retry delay in retries. It then builds WorkerParameters by hand
 * and runs doWork. The single test calls it twice with one shared retries list: NO_NETWORK adds
 * one retry, and APP_KEY_MISMATCH adds none.
 */
package com.elvelin.inventory.navidad.a11.config.work.worker

import android.content.Context
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import app.async.EmptySuspendProvider
import app.errors.ConfigError
import app.errors.Result
import app.errors.SdkError
import app.inventory.config.ConfigInput
import app.inventory.config.ConfigRepository
import app.inventory.config.ConfigState
import com.elvelin.inventory.navidad.o7.config.InventoryConfig
import config.scheduling.ConfigScheduler
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import navidad.runtime.NavidadGraph2
import navidad.runtime.NavidadRuntime
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConfigRefreshWorkerTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The list lives across both worker runs in the test, so the second assertion counts the
     * total.
     */
    private val retries = mutableListOf<Duration>()

    /**
     * Each call installs a new global graph, so a later call replaces the repository and scheduler
     * of the one before.
     */
    private fun runPeriodicWorker(failure: ConfigError): ListenableWorker.Result {
        val repository = object : ConfigRepository {
            override val configFlow = MutableStateFlow<InventoryConfig?>(null)
            override val stateFlow = MutableStateFlow(ConfigState())
            override fun updateSource(source: ConfigInput) = Unit
            // Remote and cached fetches fail with the same error, so no config is ever loaded.
            override suspend fun fetchRemoteConfig(): Result<InventoryConfig> = Result.Failure(SdkError(failure))
            override suspend fun fetchCachedConfig(): Result<InventoryConfig> = Result.Failure(SdkError(failure))
        }
        val scheduler = object : ConfigScheduler {
            override fun schedulePeriodicRefresh(context: Context, lastFetchEpochMs: Long, refreshInterval: Duration) = Unit
            // Only immediate retries are recorded; periodic scheduling, cancel and enable do
            // nothing.
            override fun scheduleImmediateRetry(context: Context, backoffDelay: Duration) { retries += backoffDelay }
            override fun cancelAll() = Unit
            override fun setEnabled(enabled: Boolean) = Unit
        }
        NavidadRuntime.setGraph(object : NavidadGraph2 {
            override fun init(ads: com.elvelin.inventory.navidad.O7AdsNavidad) {}
            override val adsConfig = scheduler
            override val consentStore = EmptySuspendProvider()
            override val dataRepository = repository
            override val applicationContext = context
        })
        // One single-thread executor serves as both the background executor and the task executor.
        val executor = Executors.newSingleThreadExecutor()
        // The parameters are a random id, empty input data and no tags. The two update callbacks
        // return new futures that are never set.
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor,
            WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(),
            { _, _, _ -> SettableFuture.create() }, { _, _, _ -> SettableFuture.create() },
        )
        // doWork runs on the test thread inside runBlocking, and its result is returned.
        return runBlocking { A11ConfigPeriodicRefreshWorker(context, params).doWork() }
    }

    @Test
    fun periodicRefreshRetriesEarlyOnlyAfterATransientFailure() {
        // The worker reports success even after a failed fetch, and any retry goes through the
        // scheduler.
        assertEquals(ListenableWorker.Result.success(), runPeriodicWorker(ConfigError.NO_NETWORK))
        // Exactly one retry is recorded, with the delay RETRY_DELAY.
        assertEquals(listOf(app.inventory.config.ConfigServiceImpl.RETRY_DELAY), retries)

        assertEquals(ListenableWorker.Result.success(), runPeriodicWorker(ConfigError.APP_KEY_MISMATCH))
        // The count is still 1, so APP_KEY_MISMATCH scheduled no early retry.
        assertEquals(1, retries.size)
    }
}
