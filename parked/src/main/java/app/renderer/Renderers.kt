package app.renderer

import rendering.FullscreenRendererImpl
import rendering.InlineRendererImpl

/**
 * Renderer provides the ability to render full screen and inline video ads.
 */
object Renderers {

    /**
     * Creates inline renderer instance
     *
     * @return inline renderer
     */
    @JvmStatic
    fun createInlineRenderer(): InlineRenderer {
        // Each call builds a new instance, and renderers are never shared between calls.
        return InlineRendererImpl()
    }

    /**
     * Creates fullscreen renderer instance
     *
     * @return fullscreen renderer
     */
    @JvmStatic
    fun createFullscreenRenderer(): FullscreenRenderer {
        return FullscreenRendererImpl()
    }

    /**
     * Returns version of the renderer library
     *
     * @return renderer library version
     */
    @JvmStatic
    internal fun getVersion(): String {
        // This is a fixed string returned as is.
        return "0.9.6"
    }
}
