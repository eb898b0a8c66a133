/*
 * Bundles a VAST controller, its renderer settings and its event receiver under an id drawn from a
 * random UUID. A closed flag starts false, and dispose turns it true for anyone collecting it.
 */
package app.session

import ads.renderer.RendererSettings
import app.endcard.VastController
import galravio.VastEventReceiver
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A fullscreen VAST ad handed to VastFullscreenRendererActivity by its id through SessionManager.
 */
class VastSession(
    val controller: VastController,
    val rendererSettings: RendererSettings,
    val eventReceiver: VastEventReceiver,
) {
    val id = UUID.randomUUID().toString()

    val clickable: StateFlow<Boolean> = MutableStateFlow(true)

    private val _closed = MutableStateFlow(false)
    val closed: StateFlow<Boolean> = _closed.asStateFlow()

    /**
     * Sets closed to true; a second call changes nothing, since StateFlow does not re-emit an
     * equal value.
     */
    fun dispose() {
        _closed.value = true
    }
}
