package app.renderer

import android.app.Activity
import android.view.View
import androidx.annotation.MainThread

/**
 * Renderer for inline video ad format
 */
interface InlineRenderer {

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
        callback: InlineCallback,
        settings: EmbeddedRendererSettings
    )

    /**
     * Unloads the ad and all used resources
     */
    @MainThread
    fun dispose()

    /**
     * Returns ad view that can be added to parent layout for rendering.
     */
    @MainThread
    fun show(): View?
}
