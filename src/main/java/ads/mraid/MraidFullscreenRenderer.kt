/*
 * Renders an MRAID ad in a fullscreen activity and reports its lifecycle to a RendererListener.
 * load builds the MraidSingleViewManager and either renders it at once or defers rendering to
 * show. show registers an MraidSession with SessionManager and starts the fullscreen activity with
 * its sessionId. Ad events return through eventHandler to handleEvent, which updates state and
 * calls the listener; destroy removes the session and releases the view.
 */
package ads.mraid

import android.app.Activity
import com.elvelin.inventory.renderer.internal.mraid.fullscreen.MraidFullscreenRendererActivity
import com.elvelin.inventory.renderer.internal.mraid.view.MraidSingleViewManager
import ads.renderer.FullscreenAdController
import ads.renderer.FullscreenAdController.FullscreenAdState
import ads.renderer.RendererListener
import ads.renderer.RendererSettings
import app.valvabex.AdEvent
import app.valvabex.MraidEventReceiver
import app.session.MraidSession
import app.session.SessionManager
import ads.vast.log.Logger2
import ads.vast.log.Logger2.LogTag
import renderer.RendererError
import renderer.RendererErrorCode
import kotlinx.coroutines.CoroutineScope

internal class MraidFullscreenRenderer(
    private val scope: CoroutineScope,
    private val settings: RendererSettings,
    private val listener: RendererListener,
) : FullscreenAdController {
    private var viewManager: MraidSingleViewManager? = null
    private var fullscreenController: MraidSession? = null
    private val eventHandler = MraidEventReceiver(scope, ::handleEvent)

    init {
        logDebug("Created with settings=$settings")
    }

    private fun openFullscreen(activity: Activity, manager: MraidSingleViewManager) {
        val controller = MraidSession(manager, settings, eventHandler)
        fullscreenController = controller
        SessionManager.register(controller)
        MraidFullscreenRendererActivity.start(activity, controller.sessionId)
    }

    private fun logDebug(message: String) {
        Logger2.debug(LogTag.MRAID, "[MraidFullscreenInternalRenderer] $message")
    }

    override var state = FullscreenAdState.IDLE
        private set

    private fun handleEvent(event: AdEvent) {
        logDebug("event=$event")
        // destroy nulls viewManager, so events that arrive after it are dropped.
        if (viewManager == null) {
            logDebug("Received event after viewManager is cleaned up. Ignoring.")
            return
        }
        when (event) {
            is AdEvent.LoadFailed -> {
                // destroy runs first, so the listener sees IDLE and the session already removed
                // from SessionManager.
                destroy()
                listener.onLoadFailed(event.error)
            }

            AdEvent.Loaded -> {
                state = FullscreenAdState.LOADED
                listener.onLoaded()
            }

            is AdEvent.ShowFailed -> {
                destroy()
                listener.onShowFailed(event.error)
            }

            AdEvent.Shown -> {
                state = FullscreenAdState.SHOWN
                listener.onShown()
            }

            AdEvent.Clicked -> {
                listener.onClicked()
            }

            AdEvent.OnRewardReceived -> {
                listener.onCompleted()
            }

            // Closed only reports onClosed; state stays SHOWN until destroy, so any later show
            // fails with ALREADY_SHOWN.
            AdEvent.Closed -> {
                listener.onClosed()
            }

            AdEvent.Expand, AdEvent.UseCustomClose -> {}
        }
    }

    override fun destroy() {
        fullscreenController?.let { SessionManager.remove(it.sessionId) }
        fullscreenController = null
        viewManager?.cleanup()
        viewManager = null
        state = FullscreenAdState.IDLE
    }

    override fun load(activity: Activity, content: String) {
        state = FullscreenAdState.LOADING
        viewManager = MraidSingleViewManager(activity, content, false, scope, eventHandler, settings)
        // With preloading, rendering starts now and LOADED waits for the Loaded event; otherwise
        // LOADED is reported at once and rendering happens in show.
        if (settings.preloadInBackground) viewManager?.render()
        else {
            state = FullscreenAdState.LOADED
            listener.onLoaded()
        }
    }

    override fun show(activity: Activity) {
        val manager = viewManager ?: run {
            listener.onShowFailed(RendererError(RendererErrorCode.NOT_LOADED))
            return
        }

        // A second show before destroy is rejected rather than opening another activity.
        if (state == FullscreenAdState.SHOWN) {
            listener.onShowFailed(RendererError(RendererErrorCode.ALREADY_SHOWN))
            return
        }

        state = FullscreenAdState.SHOWN
        openFullscreen(activity, manager)

        // With preloading, onShown fires right after the activity starts; otherwise the Shown
        // event from rendering triggers it.
        if (settings.preloadInBackground) {
            manager.onShow()
            listener.onShown()
        } else manager.render()
    }
}
