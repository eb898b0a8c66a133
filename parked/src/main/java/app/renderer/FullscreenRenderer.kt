package app.renderer

import android.app.Activity
import androidx.annotation.MainThread

/**
 * Renderer for fullscreen video ad format
 */
interface FullscreenRenderer {

    /**
     * Initiates ad load operation
     *
     * @param elementId Id of parent element that will be populated by ad container
     * @param activity Host activity containing the view to populate with ad container
     * @param callback Loading result callback
     * @param settings Ad rendering settings
     */
    @MainThread
    fun load(
        elementId: String,
        activity: Activity,
        callback: FullscreenCallback,
        settings: FullscreenRendererSettings
    )

    /**
     * Unloads the ad and all used resources
     */
    @MainThread
    fun dispose()

    /**
     * Renders the ad creative.
     */
    @MainThread
    fun show()
}
