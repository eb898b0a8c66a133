/*
 * Forwards each engaged-click report to the ad callback as a one-entry map under
 * KEY_ENGAGED_CLICK_CONTEXT, holding the report converted to a protobuf value.
 */
package io.bidmachine

import io.bidmachine.rendering.model.engagedclick.EngagedClickReport
import io.bidmachine.rendering.model.engagedclick.EngagedClickTrackingObject
import io.bidmachine.unified.UnifiedAdCallback

internal class EngagedClickTrackingObjectImpl(
    private val unifiedAdCallback: UnifiedAdCallback,
) : EngagedClickTrackingObject {
    override fun reportEngagedClick(engagedClickReport: EngagedClickReport) {
        unifiedAdCallback
            .onEngagedClick(
                mapOf(KEY_ENGAGED_CLICK_CONTEXT to (engagedClickReport.toContextValue() ?: return)),
            )
    }
}
