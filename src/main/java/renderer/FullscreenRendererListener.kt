/*
 * Full-screen renderer callbacks; unlike the embedded listener, there are no expand, collapse or
 * expiry events.
 */
package renderer

interface FullscreenRendererListener {
    fun onLoaded()

    fun onLoadFailed(
        error: RendererError
    )

    fun onShown()

    fun onClicked()

    fun onShowFailed(
        error: RendererError
    )

    fun onCompleted()

    fun onClosed()
}
