/*
 * Declares how work is sent to the main, background or IO thread, or run with an optional timeout
 * that reports through a callback. It also exposes a coroutine scope and a shutdown that may
 * throw. The one default method throws IllegalStateException when called off the main looper's
 * thread.
 */
package com.elvelin.inventory.navidad.core.common

import android.os.Looper
import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.Callable

@RestrictTo(LIBRARY_GROUP)
interface TaskExecutor {

    val scope: CoroutineScope

    fun runOnMainThread(task: Runnable)

    fun runOnBackgroundThread(task: Runnable)

    fun runOnIoThread(task: Runnable)

    /**
     * The callback, timeout and context are all nullable, and each implementation decides what a
     * null means.
     */
    fun <T> executeWithTimeout(
        executeTask: Callable<T>,
        callback: TaskCallback<T>?,
        timeoutMillis: Long?,
        context: ExecutionContext?
    )

    @Throws(IllegalStateException::class)
    fun shutdown()

    /** The adapters' main-thread check (TaskExecutorService.checkMainThread). */
    @Throws(IllegalStateException::class)
    fun checkMainThread() {
        check(Looper.getMainLooper().isCurrentThread) { "Not running on UI thread" }
    }

}
