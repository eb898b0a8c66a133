/*
 * Renders an MRAID ad as an inline banner and reports its lifecycle to a RendererListener. load
 * builds a MraidSingleViewManager, show hands its WebView to the caller and ties pause/resume to
 * the host activity, and every ad event returns through eventHandler into handleEvent. An Expand
 * event opens a second, expanded manager in a fullscreen activity through a registered
 * MraidSession, and a later Closed event collapses it. destroy releases all of this and returns
 * state to IDLE.
 */
package ads.mraid

import android.app.Activity
import android.view.View
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import ads.renderer.RendererListener
import ads.renderer.RendererSettings
import ads.renderer.ViewAdController
import ads.renderer.ViewAdController.ViewAdState
import app.valvabex.AdEvent
import app.valvabex.MraidEventReceiver
import app.session.MraidSession
import app.session.SessionManager
import ads.vast.log.Logger2
import ads.vast.log.Logger2.LogTag
import com.elvelin.inventory.renderer.internal.mraid.fullscreen.MraidFullscreenRendererActivity
import com.elvelin.inventory.renderer.internal.mraid.view.MraidSingleViewManager
import renderer.RendererError
import renderer.RendererErrorCode
import kotlinx.coroutines.CoroutineScope

internal class MraidBannerRenderer(
    private val scope: CoroutineScope,
    private val settings: RendererSettings,
    private val listener: RendererListener,
) : ViewAdController {
    private var viewManager: MraidSingleViewManager? = null
    private var expandedViewManager: MraidSingleViewManager? = null
    private var fullscreenController: MraidSession? = null
    /**
     * Both the banner manager and any expanded manager report through this one receiver.
     */
    private val eventHandler = MraidEventReceiver(scope, ::handleEvent)
    private val lifecycleObserver by lazy { MraidLifecycleObserver() }
    private var lifecycleOwner: LifecycleOwner? = null
    override var state = ViewAdState.IDLE
        private set

    init {
        logDebug("Created with settings=$settings")
    }

    private val isFullscreenActive: Boolean get() = fullscreenController != null

    /**
     * The session is registered before the activity starts, so it is already in SessionManager
     * when the activity receives its sessionId.
     */
    private fun openFullscreen(activity: Activity, manager: MraidSingleViewManager) {
        val controller = MraidSession(manager, settings, eventHandler)
        fullscreenController = controller
        SessionManager.register(controller)
        MraidFullscreenRendererActivity.start(activity, controller.sessionId)
    }

    private fun logDebug(message: String) {
        Logger2.debug(LogTag.MRAID, "[MraidEmbeddedRenderer] $message")
    }

    private inner class MraidLifecycleObserver : DefaultLifecycleObserver {
        override fun onPause(owner: LifecycleOwner) {
            viewManager?.onPause()
            expandedViewManager?.onPause()
        }

        override fun onResume(owner: LifecycleOwner) {
            viewManager?.onResume()
            expandedViewManager?.onResume()
        }
    }

    private fun handleEvent(event: AdEvent) {
        logDebug("event=$event")
        // A null viewManager means destroy has run, so late events from either manager are dropped
        // here.
        if (viewManager == null) {
            logDebug("Received event after viewManager is cleaned up. Ignoring.")
            return
        }
        when (event) {
            is AdEvent.LoadFailed -> {
                // destroy runs before the callback, so the listener already sees state IDLE and
                // every view released.
                destroy()
                listener.onLoadFailed(event.error)
            }

            AdEvent.Loaded -> {
                // The expanded manager shares eventHandler, so Loaded and Shown arriving while
                // fullscreen is open are not forwarded and the banner's state is kept.
                if (!isFullscreenActive) {
                    state = ViewAdState.LOADED
                    listener.onLoaded()
                }
            }

            is AdEvent.ShowFailed -> {
                destroy()
                listener.onShowFailed(event.error)
            }

            AdEvent.Shown -> {
                if (!isFullscreenActive) {
                    state = ViewAdState.SHOWN
                    listener.onShown()
                }
            }

            is AdEvent.Clicked -> {
                listener.onClicked()
            }

            AdEvent.OnRewardReceived -> {
                listener.onCompleted()
            }

            AdEvent.Expand -> {
                if (isFullscreenActive) {
                    logDebug("Expanding skipped as ad is already expanded.")
                } else {
                    viewManager?.activity?.let { createExpandedView(it) }
                    listener.onExpanded()
                }
            }

            AdEvent.Closed -> {
                if (isFullscreenActive) {
                    fullscreenController?.markClosed()
                    fullscreenController = null
                    listener.onCollapsed()
                } else logDebug("Closing of banner is ignored.")
            }

            AdEvent.UseCustomClose -> {}
        }
    }

    private fun createExpandedView(activity: Activity) {
        // The expanded manager reuses the banner's content with its expanded flag set to true and
        // the same receiver.
        val manager = MraidSingleViewManager(activity, viewManager?.content?: "", true, scope, eventHandler, settings)
        openFullscreen(activity, manager)
        expandedViewManager = manager
    }

    override fun destroy() {
        viewManager?.cleanup()
        viewManager = null
        expandedViewManager?.cleanup()
        expandedViewManager = null
        fullscreenController?.markClosed()
        fullscreenController = null
        // Detaching the observer stops onPause and onResume from reaching managers that were just
        // cleaned up.
        lifecycleOwner?.lifecycle?.removeObserver(lifecycleObserver)
        lifecycleOwner = null
        state = ViewAdState.IDLE
    }

    override fun load(activity: Activity, content: String) {
        state = ViewAdState.LOADING
        viewManager = MraidSingleViewManager(activity, content, false, scope, eventHandler, settings)
        // With background preloading, rendering starts now and LOADED comes later from the Loaded
        // event; otherwise LOADED is reported at once and rendering waits for show.
        if (settings.preloadInBackground) viewManager?.render()
        else {
            state = ViewAdState.LOADED
            listener.onLoaded()
        }
    }

    override fun show(activity: Activity): View? {
        val manager = viewManager ?: run {
            // Calling show before load, or after destroy, fails with NOT_LOADED and returns no
            // view.
            listener.onShowFailed(RendererError(RendererErrorCode.NOT_LOADED))
            return null
        }
        // A repeated show returns the same WebView without re-rendering or adding the observer
        // again.
        if (state == ViewAdState.SHOWN) return manager.webView
        state = ViewAdState.SHOWN
        lifecycleOwner = activity as? LifecycleOwner
        lifecycleOwner?.lifecycle?.addObserver(lifecycleObserver)
        // A preloaded view is only told it is visible, so onShown fires here; otherwise rendering
        // starts now and the Shown event later calls onShown.
        if (settings.preloadInBackground) {
            manager.onShow()
            listener.onShown()
        } else manager.render()
        return manager.webView
    }
}
