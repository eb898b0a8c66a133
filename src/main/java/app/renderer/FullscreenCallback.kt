/*
 * Receives fullscreen ad load, show, click, close and completion events; every method is annotated
 * for the main thread.
 */
package app.renderer

import androidx.annotation.MainThread

interface FullscreenCallback {
    @MainThread
    fun onLoadFailed(error: RendererError)

    @MainThread
    fun onShowFailed(error: RendererError)

    @MainThread
    fun onClicked()

    @MainThread
    fun onClosed()

    @MainThread
    fun onCompleted()

    @MainThread
    fun onLoaded()

    @MainThread
    fun onShown()
}
