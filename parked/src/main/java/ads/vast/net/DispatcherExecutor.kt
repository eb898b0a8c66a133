package ads.vast.net

import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import ti.m0_2
import ti.w1_2

/**
 * The executor's lifetime belongs to the dispatcher, so shutdown and waiting are refused and it
 * never reports being shut down.
 */
class DispatcherExecutor(dispatcher: m0_2) : AbstractExecutorService() {
    private val executor: Executor = w1_2.a(dispatcher)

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
