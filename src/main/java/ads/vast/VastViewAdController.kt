/*
 * Loads a VAST ad and hands its view to the caller for inline display. load builds a creative
 * picker from the orientation and screen size, an OM controller and a VastController, then starts
 * asynchronous preprocessing. Events come back through eventChannel into handleEvent, which sets
 * state and notifies the listener. show returns the controller's view, and destroy resets the
 * controller and drops it.
 */
package ads.vast

import android.app.Activity
import android.content.res.Configuration
import android.view.View
import ads.renderer.RendererListener
import ads.renderer.RendererSettings
import ads.renderer.ViewAdController
import ads.vast.config.VastCreativePicker
import ads.vast.log.Logger2
import ads.vast2.Orientation
import app.endcard.VastController
import app.omid.verification.OmController
import galravio.VastEvent
import galravio.VastEventReceiver
import kotlinx.coroutines.CoroutineScope
import renderer.RendererError
import renderer.RendererErrorCode

/**
 * This is the inline VAST renderer. State moves IDLE → LOADING → LOADED → SHOWN and returns to
 * IDLE on destroy or any error event.
 */
internal class VastViewAdController(
    private val scope: CoroutineScope,
    private val settings: RendererSettings,
    private val listener: RendererListener,
) : ViewAdController {
    /**
     * Passed to the VastController, so every load and playback event is routed to handleEvent.
     */
    private val eventChannel = VastEventReceiver(scope) { event ->
        handleEvent(event)
    }

    init {
        log("Created with settings=$settings")
    }

    /**
     * Null before load and after destroy. handleEvent uses this to decide whether an event still
     * applies.
     */
    private var controller: VastController? = null

    override var state: ViewAdController.ViewAdState = ViewAdController.ViewAdState.IDLE
        private set

    private fun handleEvent(event: VastEvent) {
        log("event=$event")
        // Events arriving after destroy find a null controller and are dropped, so the listener
        // hears nothing from a torn-down ad.
        if (controller == null) {
            log("Received event after controller is cleaned up. Ignoring.")
            return
        }
        when (event) {
            is VastEvent.LoadFailed -> {
                // Tearing down first leaves the state IDLE and blocks later events before the
                // listener hears of the failure.
                destroy()
                listener.onLoadFailed(event.error)
            }

            VastEvent.Loaded -> {
                state = ViewAdController.ViewAdState.LOADED
                listener.onLoaded()
            }

            is VastEvent.ShowFailed -> {
                destroy()
                listener.onShowFailed(event.error)
            }

            VastEvent.Shown -> {
                state = ViewAdController.ViewAdState.SHOWN
                listener.onShown()
            }

            VastEvent.Clicked -> listener.onClicked()
            VastEvent.Completed -> listener.onCompleted()
            VastEvent.Closed -> listener.onClosed()
        }
    }

    override fun load(activity: Activity, content: String) {
        state = ViewAdController.ViewAdState.LOADING
        val configuration = activity.resources.configuration.orientation
        // Undefined or square orientations map to UNSPECIFIED.
        val orientation = when (configuration) {
            Configuration.ORIENTATION_PORTRAIT -> Orientation.PORTRAIT
            Configuration.ORIENTATION_LANDSCAPE -> Orientation.LANDSCAPE
            else -> Orientation.UNSPECIFIED
        }
        val mediaPicker = VastCreativePicker(
            orientation = orientation,
            screenWidth = activity.resources.displayMetrics.widthPixels,
            screenHeight = activity.resources.displayMetrics.heightPixels
        )
        // The OM controller activates the OM SDK when the settings require it.
        val omController = OmController(settings.omSettings, scope).also { it.initController(activity) }
        val controller = VastController(
            activity = activity,
            vastCreativePicker = mediaPicker,
            omController = omController,
            rendererSettings = settings,
            vastEventReceiver = eventChannel,
            scope = scope
        )
        this.controller = controller
        // This returns immediately, and the state stays LOADING until a Loaded or LoadFailed
        // event.
        controller.preprocessContentAsync(content)
    }

    override fun destroy() {
        // Unlike the fullscreen path, there is no session to unregister, so resetting the
        // controller is enough.
        controller?.reset()
        controller = null
        state = ViewAdController.ViewAdState.IDLE
    }

    private fun log(message: String) {
        // Logs at info level, where the fullscreen controller logs at debug.
        Logger2.info(Logger2.LogTag.VAST, "[VastAdRenderer] $message")
    }

    override fun show(activity: Activity): View? {
        val controller = this.controller
        // Only a missing controller is rejected here. It is reported as NOT_LOADED and no view is
        // returned.
        if (controller == null) {
            listener.onShowFailed(RendererError(RendererErrorCode.NOT_LOADED))
            return null
        }
        // A repeat call returns the existing player view instead of calling showContent again.
        return if (state == ViewAdController.ViewAdState.SHOWN) {
            controller.player
        } else {
            state = ViewAdController.ViewAdState.SHOWN
            controller.showContent()
        }
    }
}
