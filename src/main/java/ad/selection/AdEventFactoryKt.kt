/*
 * Small top-level helpers that format a block description and build LifecycleEvent objects.
 * Selection-specific fields are nested inside a LifecycleEventDataPayload.
 */
package ad.selection

import ads.mediation.AdUnit2
import com.elvelin.inventory.navidad.a11.telemetry.payload.LifecycleEventDataPayload
import lifecycle2.LifecycleEvent

/**
 * For example, (null, 2) gives "blockId=null;blockIndex=2".
 */
fun describeBlock(blockId: String?, blockIndex: Int): String =
    "blockId=$blockId;blockIndex=$blockIndex"

    /**
     * Only eventId, adUnit and adSelectionId are required, and only adUnit's unitId is used.
     * Duration, adapter id and fail reason sit on the event itself, while selector id, stop
     * condition, finish reason and context go into the payload.
     */
    fun createLifecycleEvent(
    eventId: String,
    adUnit: AdUnit2,
    adSelectionId: Long,
    adSelectorId: String? = null,
    durationMillis: Long? = null,
    failReason: String? = null,
    adAdapterId: String? = null,
    finishReason: String? = null,
    stopCondition: String? = null,
    context: String? = null
) = LifecycleEvent(
    eventId = eventId,
    durationMillis = durationMillis,
    adUnit = adUnit.unitId,
    adAdapterId = adAdapterId,
    failReason = failReason,
    data = LifecycleEventDataPayload(
        adSelectionId = adSelectionId,
        adSelectorId = adSelectorId,
        stopCondition = stopCondition,
        finishReason = finishReason,
        context = context
    )
)
