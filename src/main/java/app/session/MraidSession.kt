package app.session

import ads.renderer.RendererSettings
import app.valvabex.MraidEventReceiver
import com.elvelin.inventory.renderer.internal.mraid.view.MraidSingleViewManager
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Wraps one MRAID view for its lifetime and exposes whether it has closed.
 */
class MraidSession(
    val view: MraidSingleViewManager,
    val settings: RendererSettings,
    val receiver: MraidEventReceiver
) {
    val sessionId = UUID.randomUUID().toString()

    private val _closed = MutableStateFlow(false)
    val closed: StateFlow<Boolean> = _closed.asStateFlow()

    /** Invoked whenever the creative sends the MRAID close command. */
    private var closeListener: (() -> Unit)? = null

    init {
        // Closing from the view goes through markClosed, so the view's own close also flips the
        // closed flow.
        view.setOnClose {
            markClosed()
        }
        view.setOnCloseCommand {
            // Forward to the registered close listener, if any.
            closeListener?.invoke()
        }
    }

    /**
     * Repeat calls are harmless: StateFlow skips equal values, so closed emits true once.
     */
    fun markClosed() {
        // Detach the callback that forwards to the close listener.
        view.setOnCloseCommand(null)
        _closed.value = true
    }

    /**
     * Null clears the listener; a new one replaces any previous.
     */
    fun setCloseListener(listener: (() -> Unit)?) {
        closeListener = listener
    }
}
