/*
 * Callbacks for an embedded renderer's load, show, click, expand, collapse, completion and close
 * events; failures carry a RendererError.
 */
package renderer

interface EmbeddedRendererListener {
    fun onLoaded()

    fun onLoadFailed(
        error: RendererError
    )

    fun onShown()

    fun onClicked()

    fun onShowFailed(
        error: RendererError
    )

    // Optional callback; does nothing unless overridden.
    fun onExpired() {
    }

    fun onCompleted()

    fun onExpanded()

    fun onCollapsed()

    fun onClosed()
}
