/*
 * Builds a coroutine dispatcher backed by a fixed-size thread pool, whose threads get names from
 * NamedThreadFactory.
 */
package felis.support

import androidx.annotation.RestrictTo
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.Executors

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
object ExecutorFactory {
    fun createExecutor(name: String, numberOfThreads: Int): CoroutineDispatcher =
        Executors.newFixedThreadPool(
            numberOfThreads,
            NamedThreadFactory(name, Executors.defaultThreadFactory())
        ).asCoroutineDispatcher()
}
