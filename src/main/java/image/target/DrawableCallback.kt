package image.target

import android.graphics.drawable.Drawable

/**
 * A drawable callback to get notified when the image has started loading, successfully loaded
 * or failed to load.
 */
public interface DrawableCallback {
    /**
     * This method is called when the image starts loading
     */
    public fun onStart(placeholder: Drawable): Unit = Unit

    /**
     * Both results default to doing nothing, so implementers override only the events they need.
     */
    public fun onSuccess(result: Drawable?): Unit = Unit
    public fun onError(error: Drawable?): Unit = Unit
}
