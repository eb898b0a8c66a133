/*
 * Loads ad markup into an inline view and later returns that view for display. load rejects a new
 * load while the current controller is loading, loaded or shown. Otherwise it tears down the
 * previous controller and coroutine scope, picks MRAID or VAST, and starts a new controller on a
 * fresh main scope. show needs a prior load and a host activity still reachable through the weak
 * reference. dispose releases the controller, listener, scope and activity reference.
 */
package rendering

import ads.mraid.MraidBannerRenderer
import ads.renderer.RendererListener
import ads.renderer.RendererSettings
import ads.renderer.ViewAdController
import ads.vast.VastViewAdController
import ads.vast.log.Logger2
import ads.vast.net.UserAgent
import welvatia.AdFormatDetector
import welvatia.MarkupKind
import android.app.Activity
import android.view.View
import app.cylalix.OmSettings
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import renderer.EmbeddedRendererListener
import renderer.EmbeddedRendererSettings
import renderer.RendererError
import renderer.RendererErrorCode
import renderer.RendererFormat

class EmbeddedRenderer : renderer.EmbeddedRenderer {

  private var renderer: ViewAdController? = null
  private var listener: EmbeddedRendererListener? = null
  private var scope: CoroutineScope? = null
  /**
   * Held weakly so the renderer does not keep the activity alive, and show fails once the activity
   * has been collected.
   */
  private var activityRef = WeakReference<Activity?>(null)

  private fun logDebug(msg: String) = Logger2.debug(Logger2.LogTag.API, "[EmbeddedRenderer] $msg")

  private fun logInfo(msg: String) = Logger2.info(Logger2.LogTag.API, "[EmbeddedRenderer] $msg")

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
    listener: EmbeddedRendererListener,
    settings: EmbeddedRendererSettings,
  ) {
      logDebug("load")
      // A null renderer, or any state not listed here, falls through and starts a new load.
      when (renderer?.state) {
        ViewAdController.ViewAdState.LOADING -> {
          // Loading and loaded states are only logged: the listener hears nothing and the current
          // controller is kept.
          logInfo(RendererError(RendererErrorCode.ALREADY_LOADING).toString())
          return
        }
        ViewAdController.ViewAdState.LOADED -> {
          logInfo(RendererError(RendererErrorCode.ALREADY_LOADED).toString())
          return
        }
        ViewAdController.ViewAdState.SHOWN -> {
          val error = RendererError(RendererErrorCode.ALREADY_SHOWN)
          logInfo(error.toString())
          // Only the shown state reports a failure, and it goes through the listener passed to
          // this call, not the stored one.
          listener.onShowFailed(error)
          return
        }
        else -> {}
      }

      activityRef = WeakReference(activity)

      val rendererSettings =
        RendererSettings(
          useInlineInstall = settings.useInlineInstall,
          isSkipDialogEnabled = false,
          isFullscreen = false,
          userAgent = UserAgent.getUserAgent(activity),
          omSettings = OmSettings(settings.isOmRequired),
          preloadInBackground = false,
        )

    // The old controller is destroyed and its scope cancelled before they are replaced, so
    // coroutines started for the earlier load stop before the new one begins.
    renderer?.destroy()
    scope?.cancel()
    val coroutineScope = MainScope()
    scope = coroutineScope

    this.listener = listener

    val rendererListener = RendererListener.createEmbedded(listener)

      // An explicit format wins, and otherwise the markup is inspected, so HTML content with no
      // format set is loaded by MraidBannerRenderer.
      val renderingFormat =
        settings.format ?: run { AdFormatDetector.detect(content).kind.toRenderingFormat() }
      logDebug("renderingFormat=$renderingFormat")

      val viewAdController =
          when (renderingFormat) {
            RendererFormat.MRAID ->
                  MraidBannerRenderer(coroutineScope, rendererSettings, rendererListener)
            RendererFormat.VAST ->
                  VastViewAdController(coroutineScope, rendererSettings, rendererListener)
          }
      renderer = viewAdController
      viewAdController.load(activity, content)
  }

  override fun show(): View? {
      logDebug("show")
      val renderer = renderer
      if (renderer == null) {
        val error = RendererError(RendererErrorCode.NOT_LOADED)
        logInfo(error.toString())
        // Reported as a load failure through the listener kept from load; after dispose that
        // listener is null and nothing is reported.
        listener?.onLoadFailed(error)
        return null
      }
      val activity = activityRef.get()
      if (activity == null) {
        val error = RendererError(RendererErrorCode.HOST_ACTIVITY_DESTROYED)
        logDebug(error.toString())
        listener?.onShowFailed(error)
        return null
      }
      return renderer.show(activity).also { logDebug("show resulting view = $it") }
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
