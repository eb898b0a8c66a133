/*
 * Emits encrypted init and failure telemetry events by building a JSON payload, encrypting it and
 * handing both forms to the delivery queue. onSdkInit starts two coroutines: one waits for a
 * usable config state and enqueues the init event, the other watches config fetch states and turns
 * HTTP 400 failures into reportFailure calls. The three job fields are shared state, guarded by
 * synchronizing on the instance. cancelJobs clears them and resets the queue, so each onSdkInit
 * call starts from a clean slate.
 */
package app.telemetry

import app.config.fetch.ConfigFetcher
import app.errors.SdkError
import app.inventory.config.ConfigRepository
import app.telemetry2.internalTelemetry
import auth.jwe.JsonEncryptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import timber.log.Timber
import telemetry.delivery.TelemetryDeliveryQueue
import telemetry2.FailurePayloadBuilder
import telemetry2.InitPayloadBuilder

internal class TelemetryServiceImpl(
    private val scope: CoroutineScope,
    private val configService: ConfigRepository,
    private val configFetcher: ConfigFetcher,
    private val initPayloadBuilder: InitPayloadBuilder,
    private val failurePayloadBuilder: FailurePayloadBuilder,
    private val encryptor: JsonEncryptor,
    private val queue: TelemetryDeliveryQueue,
) : TelemetryService {
    /**
     * A non-null failureJob means a failure event was already started; only cancelJobs sets it
     * back to null.
     */
    private var initJob: Job? = null
    private var configJob: Job? = null
    private var failureJob: Job? = null

    @Synchronized
    override fun onSdkInit() {
        log("onSdkInit() - init event triggered")
        // Clearing failureJob here lets a new init cycle report one more failure.
        cancelJobs()

        initJob =
            scope.launch {
                // Wait for a config that is final or already carries a telemetry config
                val resolved =
                    configService
                        .stateFlow
                        .first { state ->
                            state.config != null &&
                                (!state.isProvisional || state.config?.telemetryConfig != null)
                        }.config
                        ?: return@launch

                // The wait above still accepts a final config with no telemetry config, so this
                // check is what drops the init event in that case.
                if (resolved.telemetryConfig == null) {
                    log("onSdkInit() - config resolved without tC, init event not emitted")
                    return@launch
                }

                val payload = initPayloadBuilder.buildJson()
                log("Init event payload (unencrypted): $payload")
                val encrypted = encryptor.encrypt(payload)
                log("Init event payload (encrypted): $encrypted")
                queue.enqueueInit(encrypted, payload)
            }

        configJob =
            scope.launch {
                configFetcher.states().collect { state ->
                    if (state is ConfigFetcher.FetchState.Failed && hasHttp400Code(state.error)) {
                        // This runs inside the collector, so one fetch failure can trigger several
                        // calls; the failureJob guard keeps it to one event.
                        reportFailure(extractErrorMessage(state.error))
                    }
                }
            }
    }

    @Synchronized
    override fun reportFailure(message: String?) {
        log("reportFailure(message=$message) - failure event triggered")
        // Only one failure event until the jobs are cancelled
        if (failureJob != null) return

        val currentConfig = configService.configFlow.value
        // A null config means nothing is resolved yet, so the event is still sent; only a resolved
        // config without telemetry config suppresses it.
        if (currentConfig != null && currentConfig.telemetryConfig == null) {
            log("reportFailure() - config resolved without tC, failure event not emitted")
            return
        }

        // When currentConfig is null, this evaluates to false.
        val eventDataEnabled = currentConfig?.telemetryConfig?.eventDataFieldEnabled == true

        failureJob =
            scope.launch {
                val payload = failurePayloadBuilder.buildJson(message, eventDataEnabled)
                log("Failure event payload (unencrypted): $payload")
                val encrypted = encryptor.encrypt(payload)
                log("Failure event payload (encrypted): $encrypted")
                queue.enqueueFailure(encrypted, payload)
            }
    }

    @Synchronized
    internal fun cancelJobs() {
        initJob?.cancel()
        initJob = null
        configJob?.cancel()
        configJob = null
        failureJob?.cancel()
        failureJob = null
        queue.reset()
    }

    private fun log(msg: String) {
        Timber.internalTelemetry().log("[TelemetryService] $msg")
    }

    /**
     * Only the exact string "400" matches, so other 4xx codes are ignored.
     */
    private fun hasHttp400Code(error: SdkError): Boolean = error.context["httpCode"] == "400"

    /**
     * httpMessage takes priority over the throwable's message, and the result is capped at 500
     * characters.
     */
    private fun extractErrorMessage(error: SdkError): String? =
        ((error.context["httpMessage"] as String?) ?: error.throwable?.message)?.take(500)

    private companion object
}
