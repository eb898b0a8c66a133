package telemetry.delivery

/**
 * Entry point for dispatching telemetry events.
 * Receives pre-encrypted data and its unencrypted form for delivery.
 */
interface TelemetryDispatcher {
    /**
     * jweBody is the encrypted form of unencryptedBody; both are forwarded together.
     */
    fun dispatch(jweBody: String, unencryptedBody: String)
}
