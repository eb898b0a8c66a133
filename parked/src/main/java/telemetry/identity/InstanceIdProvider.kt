package telemetry.identity

import androidx.annotation.RestrictTo

/**
 * Provides the logic to generate unique, sequential instance IDs.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface InstanceIdProvider {

    /**
     * Returns the next value of a monotonically increasing sequence number.
     */
    fun nextSequenceNumber(): Long

    /**
     * A unique string identifying this instance.
     */
    val instanceId: String
}
