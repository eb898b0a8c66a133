/*
 * Loads ad markup for a fullscreen presentation and shows it over a host activity. It follows the
 * same lifecycle as the inline renderer. load guards against reloading an active controller,
 * replaces any old controller and main coroutine scope, and builds an MRAID or VAST fullscreen
 * controller. show presents it on the activity kept from load, and dispose releases everything.
 * Unlike the inline case, the close-button delay, skip dialog and orientation come from the
 * caller's settings, and show returns nothing.
 */
package rendering

import ads.mraid.MraidFullscreenRenderer
import ads.renderer.FullscreenAdController
import ads.renderer.RendererListener
import ads.renderer.RendererSettings
import ads.vast.VastFullscreenAdController
import ads.vast.log.Logger2
import ads.vast.net.UserAgent
import welvatia.AdFormatDetector
import welvatia.MarkupKind
import android.app.Activity
import app.cylalix.OmSettings
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import renderer.FullscreenRendererListener
import renderer.FullscreenRendererSettings
import renderer.RendererError
import renderer.RendererErrorCode
import renderer.RendererFormat

class FullscreenRenderer : renderer.FullscreenRenderer {

  private var renderer: FullscreenAdController? = null
  private var listener: FullscreenRendererListener? = null
  private var scope: CoroutineScope? = null
  /**
   * Held weakly so a finished activity can be collected, after which show reports
   * HOST_ACTIVITY_DESTROYED instead of presenting.
   */
  private var activityRef = WeakReference<Activity?>(null)

  private fun logDebug(msg: String) = Logger2.debug(Logger2.LogTag.API, "[FullscreenRenderer] $msg")

  private fun logInfo(msg: String) = Logger2.info(Logger2.LogTag.API, "[FullscreenRenderer] $msg")

  // HTML and unknown markup are rendered through MRAID
  private fun MarkupKind.toRenderingFormat(): RendererFormat =
      when (this) {
        MarkupKind.VAST -> RendererFormat.VAST
        MarkupKind.MRAID -> RendererFormat.MRAID
        MarkupKind.HTML -> RendererFormat.MRAID
        MarkupKind.UNKNOWN -> RendererFormat.MRAID
      }

  override fun load(
    content: String,
    activity: Activity,
    listener: FullscreenRendererListener,
    settings: FullscreenRendererSettings,
  ) {
      logDebug("load")
      // Any state other than the three below, or no controller yet, lets the load proceed.
      when (renderer?.state) {
        FullscreenAdController.FullscreenAdState.LOADING -> {
          logInfo(RendererError(RendererErrorCode.ALREADY_LOADING).toString())
          return
        }
        FullscreenAdController.FullscreenAdState.LOADED -> {
          logInfo(RendererError(RendererErrorCode.ALREADY_LOADED).toString())
          return
        }
        FullscreenAdController.FullscreenAdState.SHOWN -> {
          val error = RendererError(RendererErrorCode.ALREADY_SHOWN)
          logInfo(error.toString())
          // Only a shown controller triggers a callback, on the listener given to this call, while
          // loading and loaded are just logged.
          listener.onShowFailed(error)
          return
        }
        else -> {}
      }

      activityRef = WeakReference(activity)

      val rendererSettings =
        RendererSettings(
          showCloseButtonAfter = settings.showCloseButtonAfter,
          useInlineInstall = settings.useInlineInstall,
          isSkipDialogEnabled = settings.isSkipDialogEnabled,
          isFullscreen = true,
          userAgent = UserAgent.getUserAgent(activity),
          omSettings = OmSettings(settings.isOmRequired),
          orientation = settings.orientation,
          preloadInBackground = false,
        )

    // Teardown comes before the new scope is created, so coroutines from the previous load are
    // cancelled before the new controller starts.
    renderer?.destroy()
    scope?.cancel()
    val coroutineScope = MainScope()
    scope = coroutineScope

    this.listener = listener

    val rendererListener = RendererListener.createFullscreen(listener)

      // With no format in the settings, detection decides: VAST markup gets
      // VastFullscreenAdController, and anything else gets the MRAID renderer.
      val renderingFormat =
        settings.format ?: run { AdFormatDetector.detect(content).kind.toRenderingFormat() }
      logDebug("renderingFormat=$renderingFormat")

      val fullscreenRenderer =
          when (renderingFormat) {
            RendererFormat.MRAID ->
                  MraidFullscreenRenderer(coroutineScope, rendererSettings, rendererListener)
            RendererFormat.VAST ->
                  VastFullscreenAdController(coroutineScope, rendererSettings, rendererListener)
          }
      renderer = fullscreenRenderer
      fullscreenRenderer.load(activity, content)
  }

  override fun show() {
      logDebug("show")
      val renderer = renderer
      if (renderer == null) {
        val error = RendererError(RendererErrorCode.NOT_LOADED)
        logInfo(error.toString())
        // Uses the listener stored by load; if load was never called or dispose ran, it is null
        // and the failure is only logged.
        listener?.onLoadFailed(error)
        return
      }

      val activity = activityRef.get()
      if (activity == null) {
        val error = RendererError(RendererErrorCode.HOST_ACTIVITY_DESTROYED)
        logDebug(error.toString())
        listener?.onShowFailed(error)
        return
      }

      // The presentation happens on the remembered activity, not on one supplied to show.
      renderer.show(activity)
    }

  override fun dispose() {
    logDebug("dispose")
    renderer?.destroy()
    renderer = null
    listener = null
    scope?.cancel()
    scope = null
    activityRef.clear()
  }

}
