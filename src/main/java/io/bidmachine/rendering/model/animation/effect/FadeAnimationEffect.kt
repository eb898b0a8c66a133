/*
 * Fades a view in or out, with the saved alpha as the visible level. Showing goes from 0 to that
 * level, hiding goes from it to 0, and the end of the animation restores it.
 */
package io.bidmachine.rendering.model.animation.effect

import android.animation.ObjectAnimator
import android.view.View

class FadeAnimationEffect : AnimationEffect {

    override val isLayoutSensitive = false
    override val isApplicableWithLayers = true

    /**
     * Stays 1 until onSaveViewState records the view's alpha.
     */
    private var initialAlpha = 1f

    override fun onAnimationEnd(view: View) {
        view.alpha = initialAlpha
    }

    override fun onSaveViewState(view: View) {
        initialAlpha = view.alpha
    }

    override fun prepareView(view: View, toVisible: Boolean) {
        view.alpha = if (toVisible) 0f else initialAlpha
    }

    override fun buildAnimator(view: View, toVisible: Boolean): ObjectAnimator {
        return ObjectAnimator.ofFloat(view, View.ALPHA, if (toVisible) initialAlpha else 0f)
    }

}
