/*
 * Animates a view's layout size from the given start size toward the target size by rewriting its
 * layout params on each frame and requesting layout; on the final frame with fill disabled, the
 * view goes back to the size it had when the animation was built.
 */
package com.dralanix.uniwebview.internal.obfuscated

import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation

internal class ResizeAnimation(
    private val view: View,
    private val fromWidth: Int,
    toW: Int,
    val fromHeight: Int,
    toH: Int,
) : Animation() {

    private val changeHeight: Int = toH - fromHeight
    private val changeWidth: Int = toW - fromWidth
    private val originWidth: Int = view.width
    private val originHeight: Int = view.height

    override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
        if (interpolatedTime != 1f || isFillEnabled) {
            // A dimension with no change is left alone, so a width-only resize keeps whatever
            // height the params already hold.
            if (changeHeight != 0) {
                // Example: fromHeight 100, toH 300 and time 0.5 give 100 + 200 * 0.5 = 200, and
                // toInt truncates any fraction.
                view.layoutParams.height = (fromHeight + changeHeight * interpolatedTime).toInt()
            }
            if (changeWidth != 0) {
                view.layoutParams.width = (fromWidth + changeWidth * interpolatedTime).toInt()
            }
        } else {
            view.layoutParams.height = originHeight
            view.layoutParams.width = originWidth
        }
        view.requestLayout()
    }
}
