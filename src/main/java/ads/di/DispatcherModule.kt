/*
 * Supplies the coroutine dispatchers and a supervised scope used by the ad graph.
 */
package ads.di

import com.elvelin.inventory.navidad.core.common.NamedThreadFactory
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher

class DispatcherModule {
    /**
     * Each call creates a new, separate pool of five threads, named by NamedThreadFactory under
     * the "default" label on top of the JDK's default factory. It is not Dispatchers.Default.
     */
    fun createDefaultDispatcher(): CoroutineDispatcher =
        Executors
            .newFixedThreadPool(
                5,
                NamedThreadFactory("default", Executors.defaultThreadFactory()),
            ).asCoroutineDispatcher()

    fun createScope(dispatcher: CoroutineDispatcher): CoroutineScope {
        // SupervisorJob lets one child coroutine fail without cancelling its siblings or the scope
        // itself.
        return CoroutineScope(dispatcher + SupervisorJob())
    }

    fun createIoDispatcher(): CoroutineDispatcher = Dispatchers.IO

    fun createMainDispatcher(): CoroutineDispatcher = Dispatchers.Main

    /**
     * Runs the block at once when already on the main thread instead of dispatching it again.
     */
    fun createMainImmediateDispatcher(): CoroutineDispatcher = Dispatchers.Main.immediate
}
