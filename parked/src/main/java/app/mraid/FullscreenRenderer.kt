/*
 * Drives one MRAID creative from load to a fullscreen activity and maps its renderer events onto
 * the caller's callbacks. load builds a MraidSingleViewManager. show wraps that manager in a
 * FullscreenSession, registers the session in FullscreenRegistry and launches
 * MraidFullscreenRendererActivity with the session id. The view manager and the session both get
 * the same EventBridge, so their events come back through handleEvent. In eager mode content loads
 * during load; otherwise onLoaded is reported at once, loading starts at show and Loaded events
 * are ignored.
 */
package app.mraid

import android.app.Activity
import app.renderer.RendererError
import app.renderer.RendererErrorCode
import bridge.EventBridge
import bridge.RendererEvent
import com.elvelin.inventory.renderer.internal.mraid.fullscreen.MraidFullscreenRendererActivity
import com.elvelin.inventory.renderer.internal.mraid.view.MraidSingleViewManager
import contract.FullscreenRendererApi
import contract.RendererCallbacks
import contract.RendererSettings
import fullscreen.FullscreenRegistry
import fullscreen.FullscreenSession
import kotlinx.coroutines.CoroutineScope
import logging.VastLogger

/**
 * MRAID renderer that shows its content in [MraidFullscreenRendererActivity].
 *
 * Does not observe the activity lifecycle; it only forwards renderer events to the listener.
 */
internal class FullscreenRenderer(
    private val scope: CoroutineScope,
    private val settings: RendererSettings,
    private val listener: RendererCallbacks,
) : FullscreenRendererApi {

    /**
     * Set by load and nulled by cleanup; handleEvent treats null as "already torn down".
     */
    private var viewManager: MraidSingleViewManager? = null
    private var fullscreenRenderer: FullscreenSession? = null
    private val bridge = EventBridge(scope, ::handleEvent)

    /**
     * Moves IDLE to LOADING on load, to LOADED on an eager Loaded event, to SHOWN on show or a
     * Shown event, and back to IDLE on cleanup.
     */
    private var state = State.IDLE

    init {
        log("Created with settings=$settings")
    }

    private fun startFullscreen(activity: Activity, viewManager: MraidSingleViewManager) {
        val session = FullscreenSession(
            injected = viewManager,
            settings = settings,
            externalBridge = bridge,
        )
        fullscreenRenderer = session
        // The session is in the registry before the activity starts, so it is present under the id
        // the activity receives.
        FullscreenRegistry.register(session)
        MraidFullscreenRendererActivity.start(activity, sessionId = session.sessionId())
    }

    private fun log(message: String) {
        VastLogger.log(VastLogger.LogCategory.MRAID, "[MraidFullscreenInternalRenderer] $message")
    }

    private fun handleEvent(event: RendererEvent) {
        log("event=$event")

        // cleanup nulls viewManager, so events the bridge delivers afterwards are dropped instead
        // of reaching the listener.
        if (viewManager == null) {
            log("Received event after viewManager is cleaned up. Ignoring.")
            return
        }

        when (event) {
            RendererEvent.Loaded -> {
                // In lazy mode onLoaded was already reported in load.
                if (!settings.isEager()) return
                state = State.LOADED
                listener.onLoaded()
            }

            RendererEvent.Shown -> {
                state = State.SHOWN
                listener.onShown()
            }

            is RendererEvent.Finished -> {
                // Teardown happens before the listener is called, so a listener that calls load
                // again starts from IDLE with no leftover session.
                cleanup()
                listener.onFinished(event.result)
            }

            is RendererEvent.Error -> {
                cleanup()
                listener.onError(event.error)
            }

            RendererEvent.Closed -> listener.onClosed()
            RendererEvent.Clicked -> listener.onClicked()
            RendererEvent.Completed -> listener.onCompleted()

            RendererEvent.Expand, RendererEvent.Ignored -> Unit
        }
    }

    /**
     * In eager mode onLoaded waits for the bridge's Loaded event. In lazy mode it is reported
     * here, before any content has loaded.
     */
    override fun load(activity: Activity, content: String) {
        state = State.LOADING
        viewManager = MraidSingleViewManager(activity, content, false, scope, bridge, settings)
        if (settings.isEager()) {
            viewManager?.load()
        } else {
            listener.onLoaded()
        }
    }

    /**
     * Each step checks for null, so calling cleanup twice or before load only resets state to
     * IDLE.
     */
    override fun cleanup() {
        fullscreenRenderer?.let { FullscreenRegistry.unregister(it.sessionId()) }
        fullscreenRenderer = null
        viewManager?.destroy()
        viewManager = null
        state = State.IDLE
    }

    override fun getState(): State = state

    override fun show(activity: Activity) {
        val viewManager = viewManager
        if (viewManager == null) {
            listener.onError(RendererError(RendererErrorCode.NOT_LOADED))
            return
        }

        // A second show while SHOWN reports ALREADY_SHOWN instead of launching another activity; a
        // show after cleanup reports NOT_LOADED above.
        if (getState() == State.SHOWN) {
            listener.onError(RendererError(RendererErrorCode.ALREADY_SHOWN))
            return
        }

        state = State.SHOWN
        startFullscreen(activity, viewManager)
        // In eager mode the content is already loaded, so it is shown and onShown is reported
        // here. In lazy mode loading starts now, and onShown is left to a later Shown event.
        if (settings.isEager()) {
            viewManager.show()
            listener.onShown()
        } else {
            viewManager.load()
        }
    }
}
