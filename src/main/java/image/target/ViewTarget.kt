package image.target

import android.view.View

/**
 * A [DrawableCallback] that is bound to a [View].
 */
public interface ViewTarget<out T : View> : DrawableCallback {
    /**
     * The view this target draws into; subtypes may narrow its type.
     */
    public val view: T
}
