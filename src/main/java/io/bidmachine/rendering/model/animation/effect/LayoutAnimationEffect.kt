/*
 * Builds no animator; it only sets the flags, layout-sensitive and not usable with layers, and
 * keeps the no-op hooks.
 */
package io.bidmachine.rendering.model.animation.effect

import android.animation.Animator
import android.view.View

class LayoutAnimationEffect : AnimationEffect {

    override val isLayoutSensitive = true
    override val isApplicableWithLayers = false

    override fun buildAnimator(view: View, toVisible: Boolean): Animator? {
        return null
    }
}
