/*
 * Renders an MRAID creative inline as a View and can expand it into a fullscreen activity when the
 * creative asks. load builds the inline MraidSingleViewManager, and show returns its view. An
 * Expand event builds a second view manager on the same content, wraps it in a registered
 * FullscreenSession and launches MraidFullscreenRendererActivity. Every manager and the session
 * share one EventBridge. Inside handleEvent, a non-null fullscreenRenderer marks the expanded
 * state and changes how Loaded, Shown, Expand and Closed are handled. Closed returns the ad to
 * inline, while Error, Finished and cleanup tear everything down.
 */
package app.mraid

import android.app.Activity
import android.view.View
import androidx.annotation.MainThread
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.renderer.RendererError
import app.renderer.RendererErrorCode
import bridge.EventBridge
import bridge.RendererEvent
import com.elvelin.inventory.renderer.internal.mraid.fullscreen.MraidFullscreenRendererActivity
import com.elvelin.inventory.renderer.internal.mraid.view.MraidSingleViewManager
import contract.EmbeddedRenderer
import contract.RendererCallbacks
import contract.RendererSettings
import fullscreen.FullscreenRegistry
import fullscreen.FullscreenSession
import kotlinx.coroutines.CoroutineScope
import logging.VastLogger

/**
 * MRAID renderer for embedded (non-fullscreen) ad-units.
 *
 * Composes a [MraidSingleViewManager] for ad content rendering and guards expansion/closing:
 * expanding is skipped if already expanded, closing is ignored if not expanded. When the
 * activity is a [LifecycleOwner], pause and resume are forwarded to the view managers.
 *
 * @param scope Coroutine scope for the renderer and its internal view manager.
 * @param settings Renderer configuration.
 * @param listener Renderer event receiver for load, show, expand, close, error, click, completion and finish.
 */
class MraidEmbeddedRenderer(
    private val scope: CoroutineScope,
    private val settings: RendererSettings,
    private val listener: RendererCallbacks,
) : EmbeddedRenderer {

    /**
     * This is the inline manager created by load. It is null before load and after cleanup, and
     * handleEvent drops all events while it is null.
     */
    private var viewManager: MraidSingleViewManager? = null
    /**
     * This manager is created on Expand for the fullscreen copy. cleanup destroys it, and the
     * lifecycle observer pauses and resumes it together with the inline manager.
     */
    private var expandedViewManager: MraidSingleViewManager? = null
    /**
     * Non-null from expand until Closed or cleanup; hasFullscreenRenderer reads it to tell
     * expanded from inline.
     */
    private var fullscreenRenderer: FullscreenSession? = null
    private val bridge = EventBridge(scope, ::handleEvent)
    /**
     * Created lazily, so the same observer instance is added whenever show attaches it.
     */
    private val lifecycleObserver by lazy { MraidEmbeddedLifecycleObserver(this) }

    /**
     * Moves IDLE to LOADING on load, to LOADED only on a Loaded event while LOADING and not
     * expanded, to SHOWN on show or an inline Shown event, and back to IDLE on cleanup.
     */
    private var state = EmbeddedRenderer.State.IDLE

    init {
        log("Created with settings=$settings")
    }

    private fun hasFullscreenRenderer() = fullscreenRenderer != null

    private fun startFullscreen(activity: Activity, viewManager: MraidSingleViewManager) {
        val session = FullscreenSession(
            injected = viewManager,
            settings = settings,
            externalBridge = bridge,
        )
        fullscreenRenderer = session
        FullscreenRegistry.register(session)
        MraidFullscreenRendererActivity.start(activity, sessionId = session.sessionId())
    }

    private fun log(message: String) {
        VastLogger.log(VastLogger.LogCategory.MRAID, "[MraidEmbeddedRenderer] $message")
    }

    private fun handleEvent(event: RendererEvent) {
        log("event=$event")

        if (viewManager == null) {
            log("Received event after viewManager is cleaned up. Ignoring.")
            return
        }

        when (event) {
            RendererEvent.Loaded -> {
                // Loaded from the expanded copy is swallowed. In lazy mode load already reported
                // onLoaded, and show sets SHOWN before loading, so the later Loaded is ignored
                // here too.
                if (!hasFullscreenRenderer() && state == State.LOADING) {
                    state = State.LOADED
                    listener.onLoaded()
                }
            }

            RendererEvent.Shown -> {
                // A Shown event while expanded comes from the fullscreen copy and is not reported
                // a second time.
                if (!hasFullscreenRenderer()) {
                    state = State.SHOWN
                    listener.onShown()
                }
            }

            is RendererEvent.Error -> {
                // Teardown runs before the listener is called, so a listener that reloads starts
                // from IDLE.
                cleanup()
                listener.onError(event.error)
            }

            RendererEvent.Completed -> listener.onCompleted()

            RendererEvent.Expand -> {
                if (hasFullscreenRenderer()) {
                    log("Expanding skipped as ad is already expanded.")
                } else {
                    // If the inline manager has no activity, no fullscreen is started, but
                    // onExpand is still reported.
                    viewManager?.activity?.let(this::expand)

                    listener.onExpand()
                }
            }

            // Only the fullscreen session is closed, and the inline view keeps running. A Closed
            // while inline is logged and dropped.
            RendererEvent.Closed -> {
                if (hasFullscreenRenderer()) {
                    fullscreenRenderer?.close()
                    fullscreenRenderer = null
                    listener.onClosed()
                } else {
                    log("Closing of banner is ignored.")
                }
            }

            is RendererEvent.Clicked -> listener.onClicked()
            is RendererEvent.Finished -> {
                cleanup()
                listener.onFinished(event.result)
            }

            RendererEvent.Ignored -> Unit
        }
    }

    @MainThread
    private fun expand(activity: Activity) {
        // The expanded copy reuses the inline creative's content.
        val content = viewManager?.content ?: ""
        // This manager shares the bridge, so events from the fullscreen copy also arrive in
        // handleEvent.
        val vm = MraidSingleViewManager(activity, content, true, scope, bridge, settings)
        startFullscreen(activity, vm)
        expandedViewManager = vm
    }

    /**
     * In eager mode onLoaded waits for a Loaded event while LOADING. In lazy mode it is reported
     * immediately, before any content has loaded.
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
     * Each step checks for null, so calling cleanup repeatedly or before load only resets state to
     * IDLE.
     */
    override fun cleanup() {
        viewManager?.destroy()
        viewManager = null
        expandedViewManager?.destroy()
        expandedViewManager = null
        fullscreenRenderer?.close()
        fullscreenRenderer = null
        state = State.IDLE
    }

    override fun getState(): State = state

    override fun show(activity: Activity): View? {
        val viewManager = viewManager
        if (viewManager == null) {
            listener.onError(RendererError(RendererErrorCode.NOT_LOADED))
            return null
        }

        // A repeat show returns the same view without showing it again or adding the observer
        // again.
        if (getState() == State.SHOWN) {
            return viewManager.view
        }

        state = State.SHOWN
        // Activities that are not a LifecycleOwner get no automatic pause or resume forwarding.
        if (activity is LifecycleOwner) {
            activity.lifecycle.addObserver(lifecycleObserver)
        }

        // In eager mode the loaded content is shown and onShown is reported here. In lazy mode
        // loading starts now, and onShown waits for the Shown event.
        if (settings.isEager()) {
            viewManager.show()
            listener.onShown()
        } else {
            viewManager.load()
        }
        return viewManager.view
    }

    private class MraidEmbeddedLifecycleObserver(
        private val renderer: MraidEmbeddedRenderer,
    ) : DefaultLifecycleObserver {
        /**
         * Pause and resume go to whichever managers currently exist; a null manager is skipped.
         */
        override fun onPause(owner: LifecycleOwner) {
            renderer.viewManager?.pause()
            renderer.expandedViewManager?.pause()
        }

        override fun onResume(owner: LifecycleOwner) {
            renderer.viewManager?.resume()
            renderer.expandedViewManager?.resume()
        }
    }
}
