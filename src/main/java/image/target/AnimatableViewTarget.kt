/*
 * Shows placeholder, success and error drawables on a view, and runs an Animatable drawable only
 * between the lifecycle's onStart and onStop. Load callbacks go through updateDrawable, while
 * lifecycle callbacks set isStarted and reapply it to the current drawable.
 */
package image.target

import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.view.View
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import imageload.ImageTarget

public abstract class AnimatableViewTarget<out T : View> : ViewTarget<T>, ImageTarget, DefaultLifecycleObserver {

    private var isStarted = false

    override fun onStart(placeholder: Drawable) {
        updateDrawable(placeholder)
    }

    override fun onError(error: Drawable?) {
        updateDrawable(error)
    }

    override fun onSuccess(result: Drawable?) {
        updateDrawable(result)
    }

    protected fun updateAnimation() {
        val animatable = drawable as? Animatable ?: return
        if (isStarted) {
            animatable.start()
        } else {
            animatable.stop()
        }
    }

    /**
     * Stopping the outgoing drawable first keeps a replaced animation from running on; the new one
     * starts only if the lifecycle is already started.
     */
    protected fun updateDrawable(drawable: Drawable?) {
        (this.drawable as? Animatable)?.stop()
        this.drawable = drawable
        updateAnimation()
    }

    abstract override var drawable: Drawable?

    override fun onStart(owner: LifecycleOwner) {
        isStarted = true
        updateAnimation()
    }

    override fun onStop(owner: LifecycleOwner) {
        isStarted = false
        updateAnimation()
    }
}
