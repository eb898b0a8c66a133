package ads.vast

import android.app.Activity
import android.content.res.Configuration
import app.renderer.RendererError
import app.renderer.RendererErrorCode
import com.elvelin.inventory.renderer.internal.vast.fullscreen.VastFullscreenRendererActivity
import playback.VastAdController
import events.EventChannel
import events.VastEvent
import fullscreen.FullscreenController
import fullscreen.FullscreenRegistry
import web.VastWebContainer
import screen.Orientation
import ob.q0_2
import api.FullscreenRendererApi
import api.RendererCallbacks
import api.RendererSettings
import vast.parsing.VastMediaPicker
import diagnostics.VastLogger

/**
 * This is the fullscreen VAST renderer. The ad is presented in a separate activity that receives
 * only the id of a registered FullscreenController.
 */
class VastFullscreenRenderer(
    private val scope: q0_2,
    private val settings: RendererSettings,
    private val listener: RendererCallbacks,
) : FullscreenRendererApi {
    private val eventChannel = EventChannel(scope) { event ->
        handleEvent(event)
    }

    private var controller: VastAdController? = null
    private var fullscreenController: FullscreenController? = null

    override var state: FullscreenRendererApi.RenderState = FullscreenRendererApi.RenderState.IDLE
        private set

    init {
        log("Created with settings=$settings")
    }

    override fun load(activity: Activity, content: String) {
        state = FullscreenRendererApi.RenderState.LOADING
        val configuration = activity.resources.configuration.orientation
        // Orientations other than portrait or landscape map to UNSPECIFIED. Media is picked within
        // the screen's pixel size.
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
        this.controller = controller
        // The controller is stored before loading, so events emitted during load are not dropped
        // by the null check.
        controller.load(content)
    }

    override fun cleanup() {
        // The fullscreen controller is unregistered and released first, then the VAST controller
        // is destroyed and the state returns to IDLE.
        fullscreenController?.let { FullscreenRegistry.unregister(it.id) }
        fullscreenController = null
        controller?.destroy()
        controller = null
        state = FullscreenRendererApi.RenderState.IDLE
    }

    override fun show(activity: Activity) {
        val controller = this.controller
        // Showing needs a controller and the LOADED state. Every other state, including SHOWN, is
        // reported to the listener as NOT_LOADED.
        if (controller != null && state == FullscreenRendererApi.RenderState.LOADED) {
            if (state == FullscreenRendererApi.RenderState.SHOWN) {
                listener.onShowFailed(RendererError(RendererErrorCode.ALREADY_SHOWN))
            } else {
                // The state becomes SHOWN before launch, so a second show call is rejected.
                state = FullscreenRendererApi.RenderState.SHOWN
                launchFullscreen(activity, controller)
            }
        } else {
            listener.onShowFailed(RendererError(RendererErrorCode.NOT_LOADED))
        }
    }

    private fun launchFullscreen(activity: Activity, controller: VastAdController) {
        val fullscreen = FullscreenController(
            contentViewController = controller,
            rendererSettings = settings,
            eventChannel = eventChannel,
        )
        fullscreenController = fullscreen
        // Registration happens before the activity starts, so the id passed to it is already in
        // the registry.
        FullscreenRegistry.register(fullscreen)
        VastFullscreenRendererActivity.start(activity, fullscreen.id)
    }

    private fun log(message: String) {
        // Logs at debug level under the same "[VastAdRenderer]" prefix as the inline renderer.
        VastLogger.debug(VastLogger.LogCategory.VAST, "[VastAdRenderer] $message")
    }

    private fun handleEvent(event: VastEvent) {
        log("event=$event")
        // Events after cleanup are ignored, so the listener gets no callbacks for a destroyed ad.
        if (controller == null) {
            log("Received event after controller is cleaned up. Ignoring.")
            return
        }
        when (event) {
            is VastEvent.LoadError -> {
                // Cleanup runs before the listener is told, which also unregisters any fullscreen
                // controller.
                cleanup()
                listener.onLoadFailed(event.error)
            }

            VastEvent.Loaded -> {
                state = FullscreenRendererApi.RenderState.LOADED
                listener.onLoaded()
            }

            is VastEvent.ShowError -> {
                cleanup()
                listener.onShowFailed(event.error)
            }

            VastEvent.Shown -> {
                state = FullscreenRendererApi.RenderState.SHOWN
                listener.onShown()
            }

            VastEvent.Clicked -> listener.onClicked()
            VastEvent.Completed -> listener.onCompleted()
            VastEvent.Closed -> listener.onClosed()
        }
    }
}
