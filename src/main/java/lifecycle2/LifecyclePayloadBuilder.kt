/*
 * Turns a lifecycle event into a wire payload, then turns that payload into a string.
 */
package lifecycle2

import com.elvelin.inventory.navidad.a11.telemetry.payload.LifecycleEventPayload

public interface LifecyclePayloadBuilder {
    public fun buildPayload(event: LifecycleEvent, detailedDataEnabled: Boolean): LifecycleEventPayload

    public fun serialize(payload: LifecycleEventPayload): String
}
