/*
 * Adapts a coroutine dispatcher into an ExecutorService by sending every execute() call to the
 * dispatcher's Executor view, so the submit and invoke helpers inherited from
 * AbstractExecutorService also land there. It can't be shut down: shutdown, shutdownNow and
 * awaitTermination throw IllegalStateException, and both status checks return false.
 */
package ads.vast.net

import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asExecutor

class DispatcherExecutor(dispatcher: CoroutineDispatcher) : AbstractExecutorService() {
    private val executor: Executor = dispatcher.asExecutor()

    override fun shutdown() {
        throw IllegalStateException("shutdown() is not supported")
    }

    override fun shutdownNow(): MutableList<Runnable> {
        throw IllegalStateException("shutdownNow() is not supported")
    }

    override fun isShutdown(): Boolean {
        return false
    }

    override fun isTerminated(): Boolean {
        return false
    }

    override fun awaitTermination(timeout: Long, unit: TimeUnit?): Boolean {
        throw IllegalStateException("awaitTermination() is not supported")
    }

    override fun execute(runnable: Runnable?) {
        executor.execute(runnable)
    }
}
