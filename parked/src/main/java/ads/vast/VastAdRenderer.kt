package ads.vast

import android.app.Activity
import android.content.res.Configuration
import android.view.View
import app.renderer.RendererError
import app.renderer.RendererErrorCode
import playback.VastAdController
import events.EventChannel
import events.VastEvent
import web.VastWebContainer
import screen.Orientation
import ob.q0_2
import api.EmbeddedRenderer
import api.RendererCallbacks
import api.RendererSettings
import vast.parsing.VastMediaPicker
import diagnostics.VastLogger

/**
 * This is the inline VAST renderer. State moves IDLE → LOADING → LOADED → SHOWN and returns to
 * IDLE on cleanup or any error event.
 */
class VastAdRenderer(
    private val scope: q0_2,
    private val settings: RendererSettings,
    private val listener: RendererCallbacks,
) : EmbeddedRenderer {
    private val eventChannel = EventChannel(scope) { event ->
        handleEvent(event)
    }

    init {
        log("Created with settings=$settings")
    }

    private var controller: VastAdController? = null

    override var state: EmbeddedRenderer.RenderState = EmbeddedRenderer.RenderState.IDLE
        private set

    private fun handleEvent(event: VastEvent) {
        log("event=$event")
        // Events arriving after cleanup find a null controller and are dropped, so the listener
        // hears nothing from a torn-down ad.
        if (controller == null) {
            log("Received event after controller is cleaned up. Ignoring.")
            return
        }
        when (event) {
            is VastEvent.LoadError -> {
                // Cleanup runs before the listener is told, so the state is already IDLE during
                // the failure callback.
                cleanup()
                listener.onLoadFailed(event.error)
            }

            VastEvent.Loaded -> {
                state = EmbeddedRenderer.RenderState.LOADED
                listener.onLoaded()
            }

            is VastEvent.ShowError -> {
                cleanup()
                listener.onShowFailed(event.error)
            }

            VastEvent.Shown -> {
                state = EmbeddedRenderer.RenderState.SHOWN
                listener.onShown()
            }

            VastEvent.Clicked -> listener.onClicked()
            VastEvent.Completed -> listener.onCompleted()
            VastEvent.Closed -> listener.onClosed()
        }
    }

    override fun load(activity: Activity, content: String) {
        state = EmbeddedRenderer.RenderState.LOADING
        val configuration = activity.resources.configuration.orientation
        // Orientations other than portrait or landscape map to UNSPECIFIED. Media is then picked
        // within the screen's pixel size.
        val orientation = when (configuration) {
            Configuration.ORIENTATION_PORTRAIT -> Orientation.PORTRAIT
            Configuration.ORIENTATION_LANDSCAPE -> Orientation.LANDSCAPE
            else -> Orientation.UNSPECIFIED
        }
        val mediaPicker = VastMediaPicker(
            orientation = orientation,
            maxWidth = activity.resources.displayMetrics.widthPixels,
            maxHeight = activity.resources.displayMetrics.heightPixels
        )
        // A web container is created only when enabled, and it is attached to the activity before
        // the controller receives it.
        val webContainer =
            if (settings.webContainerConfig.isEnabled) {
                VastWebContainer(
                    config = settings.webContainerConfig,
                    scope = scope,
                ).also { it.attach(activity) }
            } else {
                null
            }
        val controller = VastAdController(
            activity = activity,
            mediaPicker = mediaPicker,
            webContainer = webContainer,
            rendererSettings = settings,
            eventChannel = eventChannel,
            coroutineScope = scope
        )
        // The controller is stored before loading, so events emitted during load pass the null
        // check in handleEvent.
        this.controller = controller
        controller.load(content)
    }

    override fun cleanup() {
        controller?.destroy()
        controller = null
        state = EmbeddedRenderer.RenderState.IDLE
    }

    private fun log(message: String) {
        VastLogger.info(VastLogger.LogCategory.VAST, "[VastAdRenderer] $message")
    }

    override fun show(activity: Activity): View? {
        val controller = this.controller
        if (controller == null) {
            listener.onShowFailed(RendererError(RendererErrorCode.NOT_LOADED))
            return null
        }
        // A repeated show returns the current view instead of showing again. Showing needs a
        // controller but not the LOADED state.
        return if (state == EmbeddedRenderer.RenderState.SHOWN) {
            controller.currentView()
        } else {
            state = EmbeddedRenderer.RenderState.SHOWN
            controller.show()
        }
    }
}
