/*
 * Collects the app's coroutine dispatchers and scopes in a companion object, so Java and Kotlin
 * callers reach them statically. The main dispatchers come straight from kotlinx.coroutines. The
 * default dispatcher is built lazily, once, from an executor factory. The IO getters return capped
 * views of the shared IO pool. The three scope builders produce identical scopes: the given
 * dispatcher plus a fresh SupervisorJob, so one failing child does not cancel its siblings.
 */
package app.core

import felis.support.ExecutorFactory
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

interface Dispatchers {

    companion object DefaultDispatchers {

        @JvmStatic
        val mainDispatcher: CoroutineDispatcher
            get() = kotlinx.coroutines.Dispatchers.Main

        @JvmStatic
        val mainImmediateDispatcher: CoroutineDispatcher
            get() = kotlinx.coroutines.Dispatchers.Main.immediate

        /**
         * Created once on first access and shared by all callers.
         */
        @JvmStatic
        val defaultDispatcher: CoroutineDispatcher by lazy {
            ExecutorFactory.createExecutor("default", DESIRED_POOL_SIZE)
        }

        /**
         * This is a getter, so each read creates a new view with its own limit of four. Two
         * separate reads therefore allow up to eight parallel IO tasks in total.
         */
        @JvmStatic
        val ioDispatcher: CoroutineDispatcher
            get() = kotlinx.coroutines.Dispatchers.IO.limitedParallelism(DESIRED_POOL_SIZE)

        /**
         * Limits the IO pool to two threads.
         */
        @JvmStatic
        val limitedIoDispatcher: CoroutineDispatcher
            get() = kotlinx.coroutines.Dispatchers.IO.limitedParallelism(LIMITED_POOL_SIZE)

        /**
         * Limits the given dispatcher to a single thread.
         */
        @JvmStatic
        fun limitedDispatcher(
            defaultDispatcher: CoroutineDispatcher
        ): CoroutineDispatcher {
            // At most one task runs at a time, which serializes work. Successive tasks may still
            // resume on different threads of the underlying dispatcher.
            return defaultDispatcher.limitedParallelism(1)
        }

        @JvmStatic
        fun createScope(dispatcher: CoroutineDispatcher): CoroutineScope {
            return CoroutineScope(dispatcher + SupervisorJob())
        }

        @JvmStatic
        fun createJobScope(dispatcher: CoroutineDispatcher): CoroutineScope {
            return CoroutineScope(dispatcher + SupervisorJob())
        }

        @JvmStatic
        fun createSupervisedScope(dispatcher: CoroutineDispatcher): CoroutineScope {
            return CoroutineScope(dispatcher + SupervisorJob())
        }

        /**
         * Parallelism of the default and IO dispatchers.
         */
        private const val DESIRED_POOL_SIZE: Int = 4

        /**
         * Parallelism of the limited IO dispatcher.
         */
        private const val LIMITED_POOL_SIZE: Int = 2
    }

}
