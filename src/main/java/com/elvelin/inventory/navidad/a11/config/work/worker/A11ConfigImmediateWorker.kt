/*
 * WorkManager job that fetches the cached config once through the Navidad runtime's data
 * repository. If the runtime is not initialized, the work reports success so that it is not
 * retried.
 */
package com.elvelin.inventory.navidad.a11.config.work.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.errors.ConfigError
import app.errors.Result as ConfigResult
import navidad.runtime.NavidadRuntime

internal class A11ConfigImmediateWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val runtime = NavidadRuntime
        if (!runtime.isInitialized()) return Result.success()
        val repository = runtime.dataRepository

        return when (val result = repository.fetchCachedConfig()) {
            is ConfigResult.Success -> Result.success()
            is ConfigResult.Failure -> {
                when (result.error.code) {
                    // Only an app key mismatch ends a failed fetch as success. Every other failure
                    // code returns retry, so WorkManager reschedules the job under its backoff
                    // policy.
                    ConfigError.APP_KEY_MISMATCH -> Result.success()
                    else -> Result.retry()
                }
            }
        }
    }
}
