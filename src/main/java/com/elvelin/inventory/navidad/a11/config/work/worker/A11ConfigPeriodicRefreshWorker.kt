/*
 * Periodic WorkManager job that refreshes the cached config. On timeout, no-network or IO fetch
 * failures, it asks the runtime's ads config to schedule an immediate retry. It always returns
 * success, so WorkManager never retries it; the scheduled early retry is its only recovery path.
 */
package com.elvelin.inventory.navidad.a11.config.work.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.inventory.config.ConfigServiceImpl
import app.errors.ConfigError
import app.errors.errorOrNull
import navidad.runtime.NavidadRuntime

internal class A11ConfigPeriodicRefreshWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val runtime = NavidadRuntime
        if (!runtime.isInitialized()) return Result.success()
        val repository = runtime.dataRepository
        val scheduler = runtime.adsConfig

        val result = repository.fetchCachedConfig()
        // Only transient fetch failures schedule an early retry.
        val shouldRetryImmediately = when (result.errorOrNull()?.code) {
            ConfigError.FETCH_TIMEOUT,
            ConfigError.NO_NETWORK,
            ConfigError.FETCH_FAILED_IO,
            -> true

            else -> false
        }
        if (shouldRetryImmediately) {
            // The retry delay is the retry interval of the config currently held in the flow. It
            // falls back to the service default when no config is held or its interval is null.
            val retryDelay =
                repository.configFlow.value?.configRetryInterval
                    ?: ConfigServiceImpl.RETRY_DELAY
            scheduler.scheduleImmediateRetry(
                context = applicationContext,
                backoffDelay = retryDelay,
            )
        }
        return Result.success()
    }
}
