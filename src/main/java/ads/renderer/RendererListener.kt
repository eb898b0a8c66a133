/*
 * Gives renderers a single set of event callbacks and wraps either an EmbeddedRendererListener or
 * a FullscreenRendererListener behind it. Each adapter passes every event to Logger2.debug under
 * the API tag, prefixed with the wrapped listener's type, and then forwards it to its delegate.
 * The two adapters forward different events: the embedded one drops onClosed, and the fullscreen
 * one keeps the empty expand and collapse defaults, so those events never reach its delegate.
 */
package ads.renderer

import ads.vast.log.Logger2
import renderer.EmbeddedRendererListener
import renderer.FullscreenRendererListener
import renderer.RendererError

interface RendererListener {
    fun onLoaded()
    fun onLoadFailed(error: RendererError)
    fun onShown()
    fun onShowFailed(error: RendererError)
    fun onClosed()
    fun onClicked()
    fun onCompleted()
    /**
     * These empty defaults let implementations without expand or collapse behaviour, such as the
     * fullscreen adapter, leave both callbacks out.
     */
    fun onExpanded() {}
    fun onCollapsed() {}

    /**
     * Creates a unified [RendererListener] from either
     * [EmbeddedRendererListener] or [FullscreenRendererListener]
     */
    companion object {
        /**
         * Returns a new adapter on each call; the caller keeps the result and passes it wherever a
         * RendererListener is expected.
         */
        fun createEmbedded(
            embeddedRendererListener: EmbeddedRendererListener
        ): RendererListener {
            return EmbeddedListenerAdapter(embeddedRendererListener)
        }

        fun createFullscreen(
            fullScreenRendererListener: FullscreenRendererListener
        ): RendererListener {
            return FullscreenListenerAdapter(fullScreenRendererListener)
        }

        private class EmbeddedListenerAdapter(
            private val delegate: EmbeddedRendererListener
        ) : RendererListener {
            /**
             * The bracketed prefix tells embedded events apart from fullscreen events in the
             * shared API log.
             */
            private fun log(message: String) {
                Logger2.debug(Logger2.LogTag.API, "[EmbeddedRendererListener] $message")
            }

            override fun onLoaded() {
                log("onLoaded")
                delegate.onLoaded()
            }

            override fun onLoadFailed(error: RendererError) {
                log("onLoadFailed error=$error")
                delegate.onLoadFailed(error)
            }

            override fun onShown() {
                log("onShown")
                delegate.onShown()
            }

            override fun onShowFailed(error: RendererError) {
                log("onShowFailed error=$error")
                delegate.onShowFailed(error)
            }

            override fun onExpanded() {
                log("onExpanded")
                delegate.onExpanded()
            }

            override fun onCollapsed() {
                log("onCollapsed")
                delegate.onCollapsed()
            }

            /**
             * Close events stop here: they are logged but never passed to the embedded delegate.
             */
            override fun onClosed() {
                log("onClosed ignored for embedded renderer")
            }

            override fun onClicked() {
                log("onClicked")
                delegate.onClicked()
            }

            override fun onCompleted() {
                log("onCompleted")
                delegate.onCompleted()
            }
        }

        /**
         * This adapter does not override onExpanded or onCollapsed, so those calls run the
         * interface's empty defaults and are not logged.
         */
        private class FullscreenListenerAdapter(
            private val delegate: FullscreenRendererListener
        ) : RendererListener {
            private fun log(message: String) {
                Logger2.debug(Logger2.LogTag.API, "[FullscreenRendererListener] $message")
            }

            override fun onLoaded() {
                log("onLoaded")
                delegate.onLoaded()
            }

            override fun onLoadFailed(error: RendererError) {
                log("onLoadFailed error=$error")
                delegate.onLoadFailed(error)
            }

            override fun onShown() {
                log("onShown")
                delegate.onShown()
            }

            override fun onShowFailed(error: RendererError) {
                log("onShowFailed error=$error")
                delegate.onShowFailed(error)
            }

            override fun onClosed() {
                log("onClosed")
                delegate.onClosed()
            }

            override fun onClicked() {
                log("onClicked")
                delegate.onClicked()
            }

            override fun onCompleted() {
                log("onCompleted")
                delegate.onCompleted()
            }
        }
    }
}
