package lifecycle2

import app.telemetry2.internalTelemetry
import auth.jwe.JsonEncryptor
import logging.LogTags
import java.util.concurrent.CancellationException
import telemetry.delivery.TelemetryDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.inventory.config.ConfigRepository

public class LifecycleTelemetryServiceImpl(
    private val scope: CoroutineScope,
    private val configService: ConfigRepository,
    private val payloadBuilder: LifecyclePayloadBuilder,
    private val encryptor: JsonEncryptor,
    private val dispatcher: TelemetryDispatcher,
) : LifecycleEventSink {

    private fun log(message: String) {
        internalTelemetry(LogTags.Default).debug("[LifecycleTelemetry] $message")
    }

    override fun emit(event: LifecycleEvent) {
        // Without a loaded telemetry config the event is dropped, not queued for later.
        val telemetryConfig = configService.getConfigFlow().value?.getTelemetryConfig() ?: return
        // Only event ids listed in the telemetry config are sent.
        if (event.eventId !in telemetryConfig.getTelemetryEventIds()) return

        // Built on the caller's thread before launching, so the sequence index and config snapshot
        // follow emit order.
        val payload = payloadBuilder.buildPayload(
            event = event,
            detailedDataEnabled = telemetryConfig.getEventDataFieldEnabled() == true,
        )

        // Serialization, encryption and dispatch run on scope, so emit returns at once.
        scope.launch {
            runCatching {
                val serializedPayload = payloadBuilder.serialize(payload)
                log("Lifecycle event ${event.eventId} payload (unencrypted): $serializedPayload")
                dispatcher.dispatch(
                    encryptedPayload = encryptor.encrypt(serializedPayload),
                    debugPayload = serializedPayload,
                )
            }.onFailure { error ->
                if (error is CancellationException) throw error
                // Cancellation is rethrown above so cancelling scope still stops the job. Other
                // failures are only logged.
                internalTelemetry(LogTags.Default).error(error, "[LifecycleTelemetry] dispatch failed")
            }
        }
    }
}
