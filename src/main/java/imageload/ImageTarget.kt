package imageload

import android.graphics.drawable.Drawable
import image.target.DrawableCallback

/**
 * A [DrawableCallback] that also exposes the drawable it currently shows.
 */
interface ImageTarget : DrawableCallback {
    /**
     * @return The drawable currently shown by this target.
     */
    val drawable: Drawable?
}
