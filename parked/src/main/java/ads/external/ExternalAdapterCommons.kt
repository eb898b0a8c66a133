package ads.external

import android.app.Activity
import androidx.annotation.RestrictTo
import ads.error.AdAdapterLoadError
import ads.error.AdRequestError
import ads.format.SiriusLogs
import ads.placement.AdPlacementConfig
import app.privacy.config.PrivacyConfiguration
import app.service.LegislationService
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import sdk.ads.AdDisplayState
import sdk.ads.AdLoadListener
import sdk.ads.FullscreenAd
import sdk.ads.LoadState
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume

/**
 * Shared state lives in this singleton, so the per-network locks cover every adapter in the
 * process.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
object ExternalAdapterCommons {

    /**
     * The SDK's own error text and code are passed through unchanged.
     */
    private fun reportNotInitialized(callback: AdLoadListener, status: LoadState.Error) = callback.onError(
        AdRequestError(
            AdAdapterLoadError.SDK_NOT_INITIALIZED, reason = status.error,
            status.errorCode, null
        )
    )

    /**
     * A timeout is reported as not-initialized too, with the fixed code "0".
     */
    private fun reportTimeout(callback: AdLoadListener) = callback.onError(
        AdRequestError(
            AdAdapterLoadError.SDK_NOT_INITIALIZED, reason = "Initialization timed out",
            errorCode = "0", adapterName = null
        )
    )

    /**
     * Initialize the Ad Adapter and waiting until successfully initialized to retrieve and load ads.
     * Initializations of the same ad network are serialized, so each network is checked one request at a time
     *
     * @param activity foreground activity needed to initialize the ad network
     * @param adapter the object to be initialized
     * @param adNetwork this should serve as a parameter and as the key inside the initialize map
     * @param data server data for adapter initialization
     * @param legalService the legal service that applies the privacy configuration
     * @param callback receives an error when the ad network could not be initialized
     * @param onExecute the requested operation of the adapter, run once the ad network is initialized
     */
    internal suspend fun initializeAndExecute(
        activity: Activity,
        adapter: FullscreenAd,
        adNetwork: String,
        data: AdPlacementConfig,
        legalService: LegislationService,
        callback: AdLoadListener,
        onExecute: suspend () -> Unit
    ) {
        // A NoAdState adapter fails at once with code 9501, without taking the lock or calling
        // load.
        if (adapter.state == AdDisplayState.NoAdState){
            reportNotInitialized(
                callback,
                LoadState.Error(
                    errorCode = "9501",
                    error = "Adapter for $adNetwork is not enabled due to privacy reasons."
                )
            )
            return
        }

        // Kotlin's getOrPut on a ConcurrentMap goes through putIfAbsent, so racing callers for one
        // network share a single Mutex.
        val cache = cache.getOrPut(adNetwork) { Mutex() }
        // The lock is held until the load resolves and any post-load wait ends. A second request
        // for the same network cannot start loading before then.
        val status = cache.withLock {
            val awaited =
                suspendCancellableCoroutine<LoadState> { continuation ->
                    SiriusLogs.logger.debug("SDK_INIT: Check initialization status for network $adNetwork")
                    // The suspension ends only when the adapter reports a status through
                    // InitStatusListener. If none is ever reported, this waits until the coroutine
                    // is cancelled.
                    adapter.load(
                        activity,
                        data,
                        InitStatusListener(continuation),
                        PrivacyConfigListener(adNetwork, legalService, activity, data)
                    )
                }

            val resolution = when (awaited) {
                is LoadState.Loaded ->  "Success - (adapter successfully initialized)"
                is LoadState.Error -> "Failure - (adapter will need to initialize again)"
                LoadState.TimedOut -> "TimedOut - (adapter timed out, adapter will need to initialize again)"
                LoadState.Initialized -> "Initialized - (adapter was already initialized, sdk did not initialize again)"
            }
            SiriusLogs.logger.debug("SDK_INIT: Initialization checked - adapter $adapter from $adNetwork" +
                    " finished with resolution - $resolution")

            if (awaited is LoadState.Loaded) {
                // A Loaded state may carry a wait that runs while the lock is still held, so it
                // also delays the next caller for this network. Null data means no wait.
                awaited.data?.let { delay(it) }
            }

            awaited
        }

        // This runs after the lock is released, so onExecute calls are not serialized per network.
        // Both success states run onExecute; the two failure states only report to the callback.
        when (status) {
            is LoadState.Error -> {
                SiriusLogs.logger.debug("SDK_INIT: Network $adNetwork failed to initialize ${status.error}")
                reportNotInitialized(callback, status)
            }

            LoadState.TimedOut -> {
                SiriusLogs.logger.debug("SDK_INIT: Network $adNetwork failed to initialize - timed out")
                reportTimeout(callback)
            }

            LoadState.Initialized -> {
                SiriusLogs.logger.debug("SDK_INIT: Network $adNetwork successfully initialized")
                onExecute()
            }

            is LoadState.Loaded -> {
                SiriusLogs.logger.debug("SDK_INIT: Network $adNetwork already initialized, did not retry initialization.")
                onExecute()
            }
        }

    }

    /**
     * Entries are never removed here, so one Mutex stays for every network name ever seen.
     */
    private val cache by lazy {
        ConcurrentHashMap<String, Mutex>()
    }

    private class InitStatusListener(private val continuation: CancellableContinuation<LoadState>) :
        Function1<LoadState, Unit> {
        override fun invoke(status: LoadState) {
            onStatusReceived(status)
        }

        fun onStatusReceived(status: LoadState) {
            // Only the first status is taken. Later reports, or any report after cancellation, are
            // dropped, because resuming twice would throw.
            if (continuation.isActive) continuation.resume(status)
        }
    }

    private class PrivacyConfigListener(
        private val adNetwork: String,
        private val legalService: LegislationService,
        private val activity: Activity,
        private val data: AdPlacementConfig
    ) : Function1<PrivacyConfiguration, Unit> {
        override fun invoke(privacyConfiguration: PrivacyConfiguration) {
            onPrivacyReceived(privacyConfiguration)
        }

        /**
         * The adapter supplies the privacy configuration, and the legislation service's handler
         * applies it for this activity and placement.
         */
        fun onPrivacyReceived(privacyConfiguration: PrivacyConfiguration) {
            SiriusLogs.logger.debug("SDK_INIT: Privacy for $adNetwork has been set")
            legalService.getPrivacyHandler()
                .apply(privacyConfiguration, activity, data)
        }
    }
}
