package app.telemetry

/**
 * Public interface for the internal telemetry service.
 * Responsible for emitting automatic telemetry events (init and failure).
 *
 * Encapsulates all telemetry-related logic including:
 * - Observing resolved config state from ConfigRepository
 * - Checking whether the resolved config carries a telemetry config
 * - Building, encrypting and enqueuing init and failure payloads via TelemetryDeliveryQueue
 *
 */
interface TelemetryService {
    /**
     * SDK init event.
     * Emits the init event once config is resolved, unless it has no telemetry config.
     */
    fun onSdkInit()

    /**
     * Failure event.
     * Emits a failure event unless one was already started or the resolved config has no telemetry config.
     *
     * @param message Optional detail string extracted from the error source
     *   (e.g., httpMessage or throwable?.message).
     */
    fun reportFailure(message: String?)
}
