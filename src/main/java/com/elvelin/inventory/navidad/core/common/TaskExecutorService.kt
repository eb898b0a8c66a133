/*
 * Contract for running Runnables in the background, on the main thread or one after another, and
 * Callables with an optional timeout whose outcome goes to a TaskCallback.
 */
package com.elvelin.inventory.navidad.core.common

import java.util.concurrent.Callable
import kotlinx.coroutines.CoroutineScope

interface TaskExecutorService {
    val scope: CoroutineScope

    fun execute(executeTask: Runnable)

    fun executeTaskOnMainThread(executeTask: Runnable)

    fun executeSequentially(executeTask: Runnable)

    fun <T> executeTask(
        executeTask: Callable<T>,
        callback: TaskCallback<T>?,
        timeoutMillis: Long?,
        context: ExecutionContext?,
    )

    @Throws(IllegalStateException::class)
    fun checkMainThread()
}
