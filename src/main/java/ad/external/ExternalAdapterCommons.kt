/*
 * Initializes external ad SDK adapters and gates ad work on that initialization. initializeAdapter
 * runs initializations of one network name one at a time behind a mutex from a shared map. It
 * turns the adapter's onInit callback into a suspending result and applies the user's consent
 * level when the adapter hands back its privacy configuration. initializeAndExecute either reports
 * a failure to the AdListener or runs the given action, and initializeSdkFromConfig finds a
 * factory for a config and initializes its adapter before any request.
 */
package ad.external

import adformat.getSiriusLogger
import android.content.Context
import adapters.AdAdapter
import adapters.AdListener
import adapters.AdState
import adapters.InitState
import ads.errors.AdLoadErrorReason
import ads.errors.AdRequestError
import ads.mediation.AdType
import ads.mediation.LegislationData
import ads.runtime.UserTargeting
import app.ads2.AppService
import com.elvelin.inventory.navidad.o7.config.AdAdapterType
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig.AdAdapterConfig
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import privacy.PrivacyConfiguration

/**
 * Shared initialization of external SDK adapters. Initializations of the same
 * network run one at a time, guarded by a per-network mutex.
 */
object ExternalAdapterCommons {

    /**
     * Keyed by network name; the map is built on first use and keeps a network's Mutex for the
     * life of the process. Because getOrPut on a ConcurrentMap stores through putIfAbsent, two
     * callers racing on a new name still lock the same Mutex.
     */
    private val mutexes = lazy { ConcurrentHashMap<String, Mutex>() }

    private class StatusContinuation(
        private val cont: CancellableContinuation<InitState>,
    ) : (InitState) -> Unit {
        override fun invoke(status: InitState) {
            // The adapter may call onInit after the waiting coroutine was cancelled, or more than
            // once. Resuming an inactive continuation would throw, so those calls are dropped and
            // only the first status while active counts.
            if (cont.isActive) cont.resume(status)
        }
    }

    private class PrivacyApplier(
        private val adNetwork: String,
        private val legalService: UserTargeting,
        private val context: Context,
        private val data: LegislationData,
    ) : (PrivacyConfiguration) -> Unit {
        override fun invoke(privacyConfiguration: PrivacyConfiguration) {
            getSiriusLogger().debug("SDK_INIT: Privacy for $adNetwork has been set")
            // The consent level is read from legalService when the adapter calls back, not when
            // this applier is built, so it reflects the state at that moment.
            legalService.getConsentLevel().applyTo(privacyConfiguration, context, data)
        }
    }

    /**
     * Holds the network's mutex until it returns, so a second call for the same adNetwork waits
     * for the first. If the caller is cancelled while waiting, the wait is abandoned and withLock
     * releases the mutex.
     */
    suspend fun initializeAdapter(
        adNetwork: String,
        adapter: AdAdapter,
        context: Context,
        data: LegislationData,
        legalService: UserTargeting,
    ): InitState {
        val mutex = mutexes.value.getOrPut(adNetwork) { Mutex() }
        mutex.withLock {
            val stateOfAdapter = suspendCancellableCoroutine<InitState> { cont ->
                getSiriusLogger().debug("SDK_INIT: Check initialization status for network $adNetwork")
                val status = StatusContinuation(cont)
                // The suspension ends only when the adapter calls onInit or the caller is
                // cancelled; no timeout is applied here, so TimedOut must come from the adapter.
                adapter.load(
                    context = context,
                    creativeApi = data,
                    onInit = status,
                    onPrivacy = PrivacyApplier(adNetwork, legalService, context, data),
                )
            }
            // This when has no else branch, so a new InitState variant needs its own message here
            // before the code compiles.
            val result = when (stateOfAdapter) {
                is InitState.Failed -> "Failure - (adapter will need to initialize again)"
                InitState.Initialized -> "Initialized - (adapter was already initialized, sdk did not initialize again)"
                is InitState.Success -> "Success - (adapter successfully initialized)"
                InitState.TimedOut -> "TimedOut - (adapter timed out, adapter will need to initialize again)"
            }
            getSiriusLogger().debug("SDK_INIT: Initialization checked - adapter $adapter from $adNetwork finished with resolution - $result")
            // The network's lock stays held for the delay reported on success.
            when (stateOfAdapter) {
                is InitState.Success -> stateOfAdapter.value?.let { delay(it.inWholeMilliseconds) }
                else -> Unit
            }
            // Example: a Success whose value is 1.5 seconds delays 1500 ms before returning, so
            // the next caller for the same network waits at least that long; a Success with a null
            // value returns at once.
            return stateOfAdapter
        }
    }

    internal suspend fun initializeAndExecute(
        context: Context,
        adapter: AdAdapter,
        adNetwork: String,
        data: LegislationData,
        legalService: UserTargeting,
        callback: AdListener,
        onExecute: suspend () -> Unit,
    ) {
        when (adapter.adState) {
            // An Idle adapter is never initialized; the listener gets a Failed with code 9501
            // instead.
            AdState.Idle -> {
                reportFailure(
                    callback,
                    InitState.Failed(
                        errorCode = "9501",
                        error = "Adapter for $adNetwork is not enabled due to privacy reasons.",
                    ),
                )
            }

            // Only an adapter whose adState is null is initialized. Any other non-Idle state
            // matches no branch, so neither the listener nor onExecute is called.
            null -> when (val adapterState = initializeAdapter(adNetwork, adapter, context, data, legalService)) {
                is InitState.Failed -> {
                    getSiriusLogger().debug("SDK_INIT: Network $adNetwork failed to initialize ${adapterState.error}")
                    reportFailure(callback, adapterState)
                }

                InitState.TimedOut -> {
                    getSiriusLogger().debug("SDK_INIT: Network $adNetwork failed to initialize - timed out")
                    reportTimeout(callback)
                }

                InitState.Initialized -> {
                    getSiriusLogger().debug("SDK_INIT: Network $adNetwork already initialized, did not retry initialization.")
                    // onExecute runs after initializeAdapter has released the network's mutex, so
                    // it does not hold up other initializations of that network.
                    onExecute()
                }

                is InitState.Success -> {
                    getSiriusLogger().debug("SDK_INIT: Network $adNetwork successfully initialized")
                    onExecute()
                }
            }
        }
    }

    /**
     * Eagerly initializes the SDK of the network described by [adapterConfig].
     *
     * Returns `false` if no proxy factory matches the config, `true` otherwise.
     */
    suspend fun initializeSdkFromConfig(
        appServices: AppService,
        context: Context,
        adapterConfig: AdAdapterConfig,
        adType: AdType,
    ): Boolean {
        // A rewarded-interstitial config is matched among the REWARDED factories by that type's
        // systemName and a version equal to sdkId, so adType is ignored for it. Every other type
        // goes through findAd with the given adType.
        val externalFactory = if (adapterConfig.adAdapterType == AdAdapterType.REWARDED_INTERSTITIAL) {
            appServices.adProviderService.getAdsByType(AdType.REWARDED)
                .firstOrNull { factory ->
                    factory.getNetworkName() == AdAdapterType.REWARDED_INTERSTITIAL.systemName &&
                        factory.getVersion() == adapterConfig.sdkId
                }
        } else {
            appServices.adProviderService.findAd(
                sdkId = adapterConfig.sdkId,
                adType = adType,
                implementationId = adapterConfig.factoryImplementation,
            )
        }
        if (externalFactory == null) {
            getSiriusLogger().debug(
                "SDK_INIT: No proxy factory for ${adapterConfig.sdkId}/${adapterConfig.factoryImplementation} - skipping eager init",
            )
            // false means only that no factory exists for this config; every later outcome,
            // including a failed initialization, returns true.
            return false
        }
        val createdAdapter = externalFactory.createAd(
            placements = adapterConfig.placement,
            payload = adapterConfig.extras,
            isIba = adapterConfig.isIba,
            serverUrl = adapterConfig.rtbPayload.serverUrl,
        )
        // A disabled adapter is not initialized eagerly.
        if (createdAdapter.adState != null) {
            getSiriusLogger().debug(
                "SDK_INIT: ${adapterConfig.sdkId} adapter is disabled (${createdAdapter.adState}) - skipping eager init",
            )
            return true
        }
        // The InitState is discarded, but the network's mutex is still held for any delay a
        // Success reports, so this eager init also paces later initializeAdapter calls for the
        // same sdkId.
        initializeAdapter(
            adNetwork = adapterConfig.sdkId,
            adapter = createdAdapter,
            context = context,
            data = IbaConsentManager.buildConfig(
                adNetwork = adapterConfig.sdkId,
                isIbaPlacement = adapterConfig.isIba,
                legalService = appServices.legislationService,
            ),
            legalService = appServices.legislationService,
        )
        return true
    }

    /**
     * Failures reach the listener through onAdLoaded, as an AdRequestError with reason
     * SDK_NOT_INITIALIZED carrying the adapter's message and code.
     */
    private fun reportFailure(callback: AdListener, failed: InitState.Failed) {
        callback.onAdLoaded(
            AdRequestError(
                AdLoadErrorReason.SDK_NOT_INITIALIZED,
                failed.error,
                failed.errorCode,
                null,
            ),
        )
    }

    /**
     * Same shape as reportFailure, but with a fixed message and code "0", since TimedOut carries
     * no details.
     */
    private fun reportTimeout(callback: AdListener) {
        callback.onAdLoaded(
            AdRequestError(
                AdLoadErrorReason.SDK_NOT_INITIALIZED,
                "Initialization timed out",
                "0",
                null,
            ),
        )
    }
}
