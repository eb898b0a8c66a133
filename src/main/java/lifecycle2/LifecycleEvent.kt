/*
 * Holds one ad lifecycle occurrence as immutable values identified by eventId; every other field
 * defaults to null, so callers set only what applies.
 */
package lifecycle2

import com.elvelin.inventory.navidad.a11.telemetry.payload.LifecycleAdInfoPayload
import com.elvelin.inventory.navidad.a11.telemetry.payload.LifecycleEventDataPayload

public data class LifecycleEvent(
    val eventId: String,
    val durationMillis: Long? = null,
    val adUnit: String? = null,
    val sdkAdapter: String? = null,
    val adAdapterId: String? = null,
    val failReason: String? = null,
    val adInfo: LifecycleAdInfoPayload? = null,
    val data: LifecycleEventDataPayload? = null,
)
