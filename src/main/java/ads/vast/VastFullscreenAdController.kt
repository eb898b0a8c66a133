/*
 * Loads a VAST ad and presents it in a separate activity. load builds a creative picker from the
 * screen orientation and size, an OM controller and a VastController, then starts asynchronous
 * preprocessing. Outcomes come back as VastEvents through eventChannel into handleEvent, which
 * updates state and forwards each one to the listener. show launches only from LOADED by
 * registering a VastSession with SessionManager and starting the activity. destroy unregisters
 * that session, resets the controller and returns to IDLE.
 */
package ads.vast

import android.app.Activity
import android.content.res.Configuration
import ads.renderer.FullscreenAdController
import ads.renderer.RendererListener
import ads.renderer.RendererSettings
import ads.vast.config.VastCreativePicker
import ads.vast.log.Logger2
import ads.vast2.Orientation
import app.endcard.VastController
import app.omid.verification.OmController
import app.session.SessionManager
import app.session.VastSession
import com.elvelin.inventory.renderer.internal.vast.fullscreen.VastFullscreenRendererActivity
import galravio.VastEvent
import galravio.VastEventReceiver
import kotlinx.coroutines.CoroutineScope
import renderer.RendererError
import renderer.RendererErrorCode

/**
 * This is the fullscreen VAST renderer. The ad is presented in a separate activity that receives
 * only the id of a registered VastSession.
 */
internal class VastFullscreenAdController(
    private val scope: CoroutineScope,
    private val settings: RendererSettings,
    private val listener: RendererListener,
) : FullscreenAdController {
    /**
     * The same receiver is passed to both the VastController and the VastSession, so events from
     * loading and from the activity all reach handleEvent.
     */
    private val eventChannel = VastEventReceiver(scope) { event ->
        handleEvent(event)
    }

    private var controller: VastController? = null
    /**
     * Holds the session registered with SessionManager so that destroy can remove it by id. It is
     * null until show launches.
     */
    private var fullscreenController: VastSession? = null

    override var state: FullscreenAdController.FullscreenAdState = FullscreenAdController.FullscreenAdState.IDLE
        private set

    init {
        log("Created with settings=$settings")
    }

    override fun load(activity: Activity, content: String) {
        state = FullscreenAdController.FullscreenAdState.LOADING
        val configuration = activity.resources.configuration.orientation
        // Any orientation other than portrait or landscape, such as undefined, maps to
        // UNSPECIFIED.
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
        // This returns at once. State stays LOADING until a Loaded or LoadFailed event arrives.
        controller.preprocessContentAsync(content)
    }

    override fun destroy() {
        // The session is removed before the controller is reset. A repeated call finds both fields
        // null and only sets the state back to IDLE.
        fullscreenController?.let { SessionManager.removeVast(it.id) }
        fullscreenController = null
        controller?.reset()
        controller = null
        state = FullscreenAdController.FullscreenAdState.IDLE
    }

    override fun show(activity: Activity) {
        val controller = this.controller
        // Showing goes ahead only from LOADED with a live controller. Every other case is reported
        // as NOT_LOADED.
        if (controller != null && state == FullscreenAdController.FullscreenAdState.LOADED) {
            if (state == FullscreenAdController.FullscreenAdState.SHOWN) {
                listener.onShowFailed(RendererError(RendererErrorCode.ALREADY_SHOWN))
            } else {
                // State becomes SHOWN before the launch, so a second show call cannot start
                // another activity.
                state = FullscreenAdController.FullscreenAdState.SHOWN
                launchFullscreen(activity, controller)
            }
        } else {
            listener.onShowFailed(RendererError(RendererErrorCode.NOT_LOADED))
        }
    }

    private fun launchFullscreen(activity: Activity, controller: VastController) {
        val fullscreen = VastSession(
            controller = controller,
            rendererSettings = settings,
            eventReceiver = eventChannel,
        )
        fullscreenController = fullscreen
        // The session is registered before the activity is started with its id.
        SessionManager.register(fullscreen)
        VastFullscreenRendererActivity.start(activity, fullscreen.id)
    }

    private fun log(message: String) {
        Logger2.debug(Logger2.LogTag.VAST, "[VastAdRenderer] $message")
    }

    private fun handleEvent(event: VastEvent) {
        log("event=$event")
        // Events after destroy are ignored, so the listener gets no callbacks for a destroyed ad.
        if (controller == null) {
            log("Received event after controller is cleaned up. Ignoring.")
            return
        }
        when (event) {
            is VastEvent.LoadFailed -> {
                // destroy runs first, so the session is gone and the state is IDLE when the
                // listener is called. Any later events are dropped by the null-controller check.
                destroy()
                listener.onLoadFailed(event.error)
            }

            VastEvent.Loaded -> {
                state = FullscreenAdController.FullscreenAdState.LOADED
                listener.onLoaded()
            }

            is VastEvent.ShowFailed -> {
                destroy()
                listener.onShowFailed(event.error)
            }

            VastEvent.Shown -> {
                // show has usually set SHOWN already, so this confirms the state before the
                // callback.
                state = FullscreenAdController.FullscreenAdState.SHOWN
                listener.onShown()
            }

            // These events change no state and are only forwarded.
            VastEvent.Clicked -> listener.onClicked()
            VastEvent.Completed -> listener.onCompleted()
            VastEvent.Closed -> listener.onClosed()
        }
    }
}
