/*
 * Immutable settings for engaged-click handling; the visual config and tracking object may be
 * null, and ADM reclassification defaults off.
 */
package io.bidmachine.rendering.model.engagedclick

internal class EngagedClickParams(
    val interactionWindowMs: Long,
    val visualConfig: VisualConfig?,
    val creativeProfileInfo: CreativeProfileInfo,
    val engagedClickTrackingObject: EngagedClickTrackingObject?,
    val isReclassifyByAdm: Boolean = false,
)
