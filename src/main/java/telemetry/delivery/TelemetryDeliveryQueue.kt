package telemetry.delivery

/**
 * Holds at most one init and one failure event per reset cycle.
 * If the queue is already occupied for a given endpoint when a new event arrives, the new event is silently dropped.
 */
interface TelemetryDeliveryQueue {
    fun enqueueInit(jweBody: String, unencryptedBody: String)
    fun enqueueFailure(jweBody: String, unencryptedBody: String)
    /**
     * Cancels pending deliveries and frees both slots so that new events are accepted.
     */
    fun reset()
}
