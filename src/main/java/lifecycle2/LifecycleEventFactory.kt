package lifecycle2

import ads.events.LifecycleTelemetry
import ads.mediation.AdUnit2
import com.elvelin.inventory.navidad.a11.telemetry.payload.LifecycleEventDataPayload
import com.elvelin.sirius.api.AdInfo

/**
 * Builds the lifecycle events that the ad units emit.
 */
object LifecycleEventFactory {

    /**
     * Returns null when all three values are null, so an event with no extra data carries no empty
     * data object.
     */
    private fun createEventData(
        selectionId: Long?,
        cacherId: String?,
        externalFloorPrice: Double?,
    ): LifecycleEventDataPayload? {
        if (selectionId == null && cacherId == null && externalFloorPrice == null) return null
        return LifecycleEventDataPayload(
            adSelectionId = selectionId,
            cacherId = cacherId,
            externalFloorPrice = externalFloorPrice
        )
    }

    /**
     * When adInfo is present, its adapter and call ids are always copied. The full ad info payload is
     * added only when isImportant is true.
     */
    fun createEvent(
        eventId: String,
        adUnit: AdUnit2,
        adInfo: AdInfo? = null,
        reason: String? = null,
        isImportant: Boolean = false,
        selectionId: Long? = null,
        cacherId: String? = null,
        floorPrice: Double? = null,
    ): LifecycleEvent = LifecycleEvent(
        eventId = eventId,
        adUnit = adUnit.unitId,
        sdkAdapter = adInfo?.sdkAdapter,
        adAdapterId = adInfo?.adCallId,
        failReason = reason,
        adInfo = if (isImportant) LifecycleTelemetry.toAdInfoPayload(adInfo) else null,
        data = createEventData(selectionId, cacherId, floorPrice)
    )
}
