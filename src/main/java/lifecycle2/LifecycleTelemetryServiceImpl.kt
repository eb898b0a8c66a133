/*
 * Checks each lifecycle event against the remote telemetry config and builds its payload
 * synchronously inside emit. It then serializes, encrypts and dispatches the payload in a
 * coroutine on the given scope. Failures in that coroutine are logged rather than thrown, except
 * cancellation.
 */
package lifecycle2

import app.telemetry2.internalTelemetry
import auth.jwe.JsonEncryptor
import timber.log.Timber
import java.util.concurrent.CancellationException
import telemetry.delivery.TelemetryDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.inventory.config.ConfigRepository

internal class LifecycleTelemetryServiceImpl(
    private val scope: CoroutineScope,
    private val configService: ConfigRepository,
    private val payloadBuilder: LifecyclePayloadBuilder,
    private val encryptor: JsonEncryptor,
    private val dispatcher: TelemetryDispatcher,
) : LifecycleEventSink {

    private fun log(message: String) {
        Timber.internalTelemetry().debug("[LifecycleTelemetry] $message")
    }

    override fun emit(event: LifecycleEvent) {
        // Until a telemetry config is present, events are dropped, not queued.
        val telemetryConfig = configService.configFlow.value?.telemetryConfig ?: return
        if (event.eventId !in telemetryConfig.telemetryEventIds) return

        // Built before launching, so the sequence number and context reflect the moment emit was
        // called rather than the moment of dispatch.
        val payload = payloadBuilder.buildPayload(
            event = event,
            detailedDataEnabled = telemetryConfig.eventDataFieldEnabled == true,
        )

        scope.launch {
            runCatching {
                val serializedPayload = payloadBuilder.serialize(payload)
                log("Lifecycle event ${event.eventId} payload (unencrypted): $serializedPayload")
                dispatcher.dispatch(
                    jweBody = encryptor.encrypt(serializedPayload),
                    unencryptedBody = serializedPayload,
                )
            }.onFailure { error ->
                if (error is CancellationException) throw error
                // Cancellation was rethrown above so that cancelling the scope still stops the
                // coroutine; any other error ends here.
                Timber.internalTelemetry().error(error, "[LifecycleTelemetry] dispatch failed")
            }
        }
    }
}
