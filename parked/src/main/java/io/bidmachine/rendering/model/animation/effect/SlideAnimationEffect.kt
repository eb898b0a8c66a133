/*
 * Slides a view along one axis to show or hide it, by the view's own size or to the window or ad
 * view edge. onSaveViewState records the translations, prepareView sets the start point,
 * buildAnimator animates to the end point, and onAnimationEnd restores the moved axis. The
 * direction is the way the view travels: Left enters from the right and leaves to the left.
 */
package io.bidmachine.rendering.model.animation.effect

import android.animation.ObjectAnimator
import android.view.View
import io.bidmachine.rendering.utils.findAdView
import io.bidmachine.util.getLocationInWindow

class SlideAnimationEffect(private val animationDirection: AnimationDirection,
                           private val animationBase: AnimationBase) : AnimationEffect {

    override val isLayoutSensitive = true
    override val isApplicableWithLayers = true

    /**
     * These are the baselines for every start and end point, and they stay 0 until onSaveViewState
     * runs.
     */
    private var savedTranslationX = 0f
    private var savedTranslationY = 0f

    override fun onAnimationEnd(view: View) {
        when (animationDirection) {
            AnimationDirection.Left, AnimationDirection.Right -> {
                view.translationX = savedTranslationX
            }
            AnimationDirection.Up, AnimationDirection.Down -> {
                view.translationY = savedTranslationY
            }
        }
    }

    override fun onSaveViewState(view: View) {
        savedTranslationX = view.translationX
        savedTranslationY = view.translationY
    }

    /**
     * When showing, the view starts one offset away on the side it travels from; when hiding, it
     * starts at the saved translation.
     */
    override fun prepareView(view: View, toVisible: Boolean) {
        when (animationDirection) {
            AnimationDirection.Left -> {
                view.translationX = savedTranslationX + if (toVisible) getRightOffset(view) else 0f
            }
            AnimationDirection.Right -> {
                view.translationX = savedTranslationX + if (toVisible) getLeftOffset(view) else 0f
            }
            AnimationDirection.Up -> {
                view.translationY = savedTranslationY + if (toVisible) getBottomOffset(view) else 0f
            }
            AnimationDirection.Down -> {
                view.translationY = savedTranslationY + if (toVisible) getTopOffset(view) else 0f
            }
        }
    }

    /**
     * Only an end value is given, so the animator starts where prepareView left the view. For
     * example, hiding with Right and Self base at width 200 ends at saved + 200.
     */
    override fun buildAnimator(view: View, toVisible: Boolean): ObjectAnimator {
        return when (animationDirection) {
            AnimationDirection.Left -> {
                ObjectAnimator.ofFloat(view, View.TRANSLATION_X, savedTranslationX + if (!toVisible) getLeftOffset(view) else 0f)
            }
            AnimationDirection.Right -> {
                ObjectAnimator.ofFloat(view, View.TRANSLATION_X, savedTranslationX + if (!toVisible) getRightOffset(view) else 0f)
            }
            AnimationDirection.Up -> {
                ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, savedTranslationY + if (!toVisible) getTopOffset(view) else 0f)
            }
            AnimationDirection.Down -> {
                ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, savedTranslationY + if (!toVisible) getBottomOffset(view) else 0f)
            }
        }
    }

    /**
     * With Screen base, width 200 at window left 50 gives -250, so the right edge lands at the
     * window's left edge; Self base gives -200.
     */
    private fun getLeftOffset(view: View): Float {
        if (animationBase == AnimationBase.Screen) {
            return (-view.width - view.getLocationInWindow().left).toFloat()
        }

        return -view.width.toFloat()
    }

    /**
     * With Screen base and an ad view found, an ad view width of 320 and a view left of 50 give
     * 270; otherwise the result is the view's own width.
     */
    private fun getRightOffset(view: View): Float {
        if (animationBase == AnimationBase.Screen) {
            view.findAdView()?.apply {
                return (width - view.getLocationInWindow().left).toFloat()
            }
        }

        return view.width.toFloat()
    }

    private fun getTopOffset(view: View): Float {
        if (animationBase == AnimationBase.Screen) {
            return (-view.height - view.getLocationInWindow().top).toFloat()
        }

        return -view.height.toFloat()
    }

    /**
     * Works like getRightOffset but vertically, and falls back to the view's height.
     */
    private fun getBottomOffset(view: View): Float {
        if (animationBase == AnimationBase.Screen) {
            view.findAdView()?.apply {
                return (height - view.getLocationInWindow().top).toFloat()
            }
        }

        return view.height.toFloat()
    }

}
