/*
 * Creates renderer implementations from the rendering package, imported under aliases because
 * their names match these interfaces; JvmStatic lets Java callers use the methods without the
 * object instance.
 */
package renderer

import rendering.EmbeddedRenderer as EmbeddedRendererImpl
import rendering.FullscreenRenderer as FullscreenRendererImpl

object RendererFactory {

    @JvmStatic
    fun getVersion(): String {
        return "0.9.7"
    }

    @JvmStatic
    fun createEmbeddedRenderer(): EmbeddedRenderer {
        return EmbeddedRendererImpl()
    }

    @JvmStatic
    fun createFullscreenRenderer(): FullscreenRenderer {
        return FullscreenRendererImpl()
    }
}
