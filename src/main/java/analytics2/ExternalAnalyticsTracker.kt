/*
 * Base for external analytics SDK wrappers: given a Context, it runs subclass setup and then
 * launches SDK initialization on a coroutine. Initialization runs under a mutex and only while the
 * SDK reports itself uninitialized, so overlapping attempts run one after another and later ones
 * skip. scope and defaultDispatcher are lateinit and must be assigned before accept() or
 * tryInitTrackingSdk() is called.
 */
package analytics2

import android.content.Context
import app.callback.Consumer
import app.identifiers.IdentifierKeys
import com.elvelin.felis.core.analytics.tracker.external.ExternalTrackerId
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import adformat.siriusLogger

abstract class ExternalAnalyticsTracker : Consumer<Context> {

    private val mutex = Mutex()

    abstract val trackerId: ExternalTrackerId

    protected abstract val isSdkInitialized: Boolean

    protected abstract fun setupSdk(context: Context)

    protected abstract suspend fun initializeSdk()

    lateinit var scope: CoroutineScope
    lateinit var defaultDispatcher: CoroutineDispatcher

    final override fun accept(arg: Context) {
        setupSdk(arg)
        siriusLogger.debugWithMarker(IdentifierKeys.analytics, "$trackerId try init on load")
        tryInitTrackingSdk()
    }

    /**
     * Always returns true, after switching to defaultDispatcher.
     */
    protected suspend fun isInitializationAllowed(): Boolean =
        withContext(defaultDispatcher) { true }

    protected fun tryInitTrackingSdk() {
        scope.launch {
            mutex.withLock {
                if (!isSdkInitialized) {
                    if (isInitializationAllowed()) {
                        siriusLogger.debugWithMarker(IdentifierKeys.analytics, "$trackerId initializing")
                        initializeSdk()
                    }
                }
            }
        }
    }
}
