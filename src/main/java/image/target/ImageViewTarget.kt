/*
 * Binds the animatable target to an ImageView by reading and writing its drawable directly; two
 * targets are equal when they wrap the same view, and hashCode matches that.
 */
package image.target

import android.graphics.drawable.Drawable
import android.widget.ImageView

public open class ImageViewTarget(
    override val view: ImageView,
) : AnimatableViewTarget<ImageView>() {

    override var drawable: Drawable?
        get() = view.drawable
        set(value) {
            view.setImageDrawable(value)
        }

    override fun equals(other: Any?): Boolean {
        return this === other || other is ImageViewTarget && view == other.view
    }

    override fun hashCode(): Int {
        return view.hashCode()
    }
}
