/*
 * Adapts a coroutine dispatcher to ExecutorService. execute hands each runnable to the
 * dispatcher's executor view, and AbstractExecutorService builds submit and invokeAll on top of
 * it. shutdown, shutdownNow and awaitTermination throw IllegalStateException, while isShutdown and
 * isTerminated always return false.
 */
package felis.support

import androidx.annotation.RestrictTo
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asExecutor
import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class DispatcherExecutorService(dispatcher: CoroutineDispatcher) : AbstractExecutorService() {
    private val delegate: Executor
    override fun shutdown(): Unit =
        throw IllegalStateException("shutdown() is not supported")

    override fun shutdownNow(): MutableList<Runnable> =
        throw IllegalStateException("shutdownNow() is not supported")

    override fun isShutdown(): Boolean = false

    override fun isTerminated(): Boolean = false

    override fun awaitTermination(timeout: Long, unit: TimeUnit?): Boolean =
        throw IllegalStateException("awaitTermination() is not supported")

    override fun execute(runnable: Runnable?) = delegate.execute(runnable)

    init {
        delegate = dispatcher.asExecutor()
    }
}
