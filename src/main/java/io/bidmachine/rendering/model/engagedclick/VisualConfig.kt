/*
 * Holds visual-diff tuning values, replacing any zero, negative or NaN argument with its default;
 * for example, diffThreshold 0 becomes 0.12 and downscaleMaxSidePx -5 becomes 128.
 */
package io.bidmachine.rendering.model.engagedclick

internal class VisualConfig(
    downscaleMaxSidePx: Int,
    diffThreshold: Double,
    baselineMultiplier: Double,
) {

    companion object {
        const val DEFAULT_DOWNSCALE_MAX_SIDE_PX = 128
        const val DEFAULT_DIFF_THRESHOLD = 0.12
        const val DEFAULT_BASELINE_MULTIPLIER = 1.3
    }

    val downscaleMaxSidePx = if (downscaleMaxSidePx > 0) downscaleMaxSidePx else DEFAULT_DOWNSCALE_MAX_SIDE_PX
    val diffThreshold = if (diffThreshold > 0) diffThreshold else DEFAULT_DIFF_THRESHOLD
    val baselineMultiplier = if (baselineMultiplier > 0) baselineMultiplier else DEFAULT_BASELINE_MULTIPLIER

}
