package telemetry3

/**
 * Persisted counter identifying this instance and its atomic counter.
 */
internal interface TelemetryIdentity {
    /**
     * @return a stable identifier for this app installation.
     */
    val instanceId: String

    /**
     * Reserve the next sequence number for this installation.
     *
     * @return monotonically increasing value.
     */
    fun nextSequenceNumber(): Long
}
