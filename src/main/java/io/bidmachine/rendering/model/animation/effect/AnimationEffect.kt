/*
 * Defines an animation effect: two flags, a required buildAnimator that may return null, and view
 * hooks that default to doing nothing.
 */
package io.bidmachine.rendering.model.animation.effect

import android.animation.Animator
import android.view.View

interface AnimationEffect {

    val isLayoutSensitive: Boolean
    val isApplicableWithLayers: Boolean

    fun onSaveViewState(view: View) {
    }

    fun prepareView(view: View, toVisible: Boolean) {
    }

    fun buildAnimator(view: View, toVisible: Boolean): Animator?

    fun onAnimationEnd(view: View) {
    }

}
