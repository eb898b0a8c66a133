/*
 * Receives inline ad events, reporting rendering and destruction where the fullscreen callback
 * reports closing.
 */
package app.renderer

import androidx.annotation.MainThread

interface InlineCallback {
    @MainThread
    fun onLoadFailed(error: RendererError)

    @MainThread
    fun onShowFailed(error: RendererError)

    @MainThread
    fun onRendered()

    /**
     * Empty default, so implementations need not override it.
     */
    @MainThread
    fun onDestroyed() {}

    @MainThread
    fun onClicked()

    @MainThread
    fun onCompleted()

    @MainThread
    fun onLoaded()

    @MainThread
    fun onShown()
}
