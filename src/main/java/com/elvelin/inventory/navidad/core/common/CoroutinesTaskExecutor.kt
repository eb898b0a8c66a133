/*
 * Runs work on a coroutine scope supplied by the caller. Background calls go through
 * executeWithTimeout, main-thread work is launched on the main dispatcher, and sequential tasks go
 * into one unlimited channel. A single collector drains that channel, so those tasks run in the
 * order they were submitted. executeWithTimeout reports to an optional TaskCallback: success,
 * cancellation on timeout, or failure wrapped in an SdkError.
 */
package com.elvelin.inventory.navidad.core.common

import adformat.getSiriusLogger
import android.os.Looper
import app.errors.SdkError
import app.errors.SelectionError
import java.util.concurrent.Callable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout

internal class CoroutinesTaskExecutor(
    override val scope: CoroutineScope,
    private val mainDispatcher: MainCoroutineDispatcher
) : TaskExecutor {
    /**
     * With unlimited capacity, trySend never fails for being full; it fails only if the channel
     * has been closed.
     */
    private val taskQueue = Channel<Runnable>(Channel.UNLIMITED)

    init {
        // Queued tasks run one at a time; each is awaited before the next one starts
        scope.launch {
            taskQueue.receiveAsFlow().collect { task ->
                val deferred = scope.async {
                    // runCatching stops a throwing task from failing the deferred, so await
                    // returns and the collector moves on to the next task.
                    runCatching { task.run() }.onFailure { throwable ->
                        getSiriusLogger().error("Sequential task failed", throwable)
                    }
                }
                deferred.await()
            }
        }
    }

    private suspend fun <T> callWithTimeout(
        callable: Callable<T>,
        timeoutMillis: Long?
    ): T {
        return if (timeoutMillis == null) {
            callable.call()
        } else withTimeout(timeoutMillis) {
            // runInterruptible lets withTimeout interrupt a blocking call, which then ends as
            // TimeoutCancellationException; without a timeout, the callable runs directly.
            runInterruptible {
                callable.call()
            }
        }
    }

    private fun isMainThread(): Boolean = Looper.getMainLooper().isCurrentThread

    override fun runOnBackgroundThread(executeTask: Runnable) {
        // With no callback and no timeout, the task's result or thrown exception is caught and
        // dropped.
        this.executeWithTimeout(
            executeTask = Callable { executeTask.run() },
            callback = null,
            timeoutMillis = null,
            context = null
        )
    }

    override fun runOnMainThread(executeTask: Runnable) {
        scope.launch(mainDispatcher) { executeTask.run() }
    }

    override fun runOnIoThread(executeTask: Runnable) {
        taskQueue.trySend(executeTask).exceptionOrNull()?.let { throwable ->
            getSiriusLogger().error("Failed to schedule sequential task", throwable)
        }
    }

    override fun <T> executeWithTimeout(
        executeTask: Callable<T>,
        callback: TaskCallback<T>?,
        timeoutMillis: Long?,
        context: ExecutionContext?
    ) {
        scope.launch {
            // runCatching also catches the timeout, so a call with timeoutMillis 500 that needs 2
            // s goes to onCancelled; any other throwable goes to onFailure with RTB_UNKNOWN.
            runCatching {
                callWithTimeout(
                    callable = executeTask,
                    timeoutMillis = timeoutMillis,
                )
            }.onSuccess { result ->
                callback?.onSuccess(result, context)
            }.onFailure { throwable ->
                when (throwable) {
                    is TimeoutCancellationException -> callback?.onCancelled(context)
                    else -> callback?.onFailure(
                        throwable,
                        context,
                        SdkError(SelectionError.RTB_UNKNOWN, throwable = throwable)
                    )
                }
            }
        }
    }

    override fun shutdown() {
        // Throws IllegalStateException when called from any thread other than the main looper's.
        check(isMainThread()) { "Not running on UI thread" }
    }
}
