/*
 * Shows full-screen ads for one ad unit on a given activity, extending the shared controller with
 * cutout-mode handling and a retry on show failure. show2 remembers the activity and, on Android 9
 * through 14, its current cutout mode, then on an IO thread it notifies readiness, sets the
 * display listener and tries a show. A found result is marked EXPIRED, and its adapter is attached
 * to the activity on the main thread, with this controller receiving the adapter's events. On
 * dismissal or failure the saved cutout mode is put back. A failure with an adapter id lets
 * lifecycleListener choose a retry before displayListener hears of it.
 */
package ad.display

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Build
import android.view.WindowManager
import ad.adapter.ActivityAdapterInitializer
import ad.adapter.AdAdapter
import adformat.AdFormat2
import adformat.siriusLogger
import ads.mediation.AdUnit2
import androidx.annotation.RestrictTo
import app.ads.AdCallbackParams
import app.ads.AdStateListener
import app.ads.storage.AdResultState
import app.ads2.AppService
import app.errors.SdkError
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import com.elvelin.inventory.navidad.core.common.getDisplayCutoutMode
import com.elvelin.inventory.navidad.core.common.setDisplayCutoutMode
import lifecycle2.LifecycleEventFactory
import java.lang.ref.WeakReference

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class FullpageAdDisplayController(
    adDisplayRegistry: AdDisplayRegistry,
    adUnitResultProcessor: AdUnitResultProcessor,
    taskExecutorService: TaskExecutor,
    appServices: AppService,
    override val adUnit: AdUnit2,
) : AdDisplayController(
    adDisplayRegistry,
    adUnitResultProcessor,
    taskExecutorService,
    appServices
), FullpageDisplayListener {

  /**
   * Held weakly so the controller doesn't keep the activity alive; show2 sets it, and the cutout
   * restore and retry paths read it.
   */
  private var activityRef: WeakReference<Activity>? = null

  // Cutout mode applied while an ad from another network is shown
  @SuppressLint("InlinedApi")
  private val flags: Int = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER

  // Cutout mode restored once the ad is dismissed or fails to show
  @SuppressLint("InlinedApi")
  private var systemUiFlags: Int? = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS

  /**
   * True for API 28 through 34, because ..< excludes VANILLA_ICE_CREAM (35); for example, API 34
   * gives true and API 35 gives false.
   */
  private val needsWorkaround =
    Build.VERSION.SDK_INT in Build.VERSION_CODES.P..<Build.VERSION_CODES.VANILLA_ICE_CREAM

  override fun show2(
    activity: Activity,
    displayListener: AdStateListener?
  ) {
    activityRef = WeakReference(activity)
    if (needsWorkaround) {
      // Replaces the ALWAYS default with the activity's current mode, so dismissal or failure
      // restores what was set before the ad.
      systemUiFlags = activity.getDisplayCutoutMode()
    }
    // Everything below runs on the IO thread, and show2 returns right after scheduling it.
    taskExecutorService.runOnIoThread {
      siriusLogger.debugWithMarker(AdFormat2.fromAdUnits(adUnit), "show")
      appServices.lifecycleTelemetry.emit(LifecycleEventFactory.createEvent("api-ad-show", adUnit))
      // Sent before the new display listener is set, so readiness reaches only lifecycleListener.
      this.lifecycleListener?.onAdReady()
      // Set before tryShowAd so a not-ready result or show failure reaches this listener.
      setDisplayListener(displayListener)
      // Passing isRetry false lets a missing result report AD_NOT_READY.
      tryShowAd(activity, isRetry = false)
      siriusLogger.debug("show() - Exit")
    }
  }

  override fun onAdDismissed(adAdapter: AdAdapter) {
    super.onAdDismissed(adAdapter)
    // Requires show2 to have run first; otherwise activityRef is null and this throws.
    if (needsWorkaround) activityRef!!.get()?.setDisplayCutoutMode(systemUiFlags)
  }

  /**
   * Replaces the base handling without calling super; it repeats the shutdown and log, and adds
   * the cutout restore and the retry.
   */
  override fun onAdShowFailed(adAdapter: AdAdapter?, error: SdkError) {
    taskExecutorService.shutdown()
    // Restores the mode saved in show2 before any listener is told.
    if (needsWorkaround) activityRef!!.get()?.setDisplayCutoutMode(systemUiFlags)
    siriusLogger.debugWithMarker(AdFormat2.fromAdUnits(adUnit), "Ad show failed: ${adAdapter?.adapterName ?: "null"} [$error]")

    // With an adapter id and a lifecycleListener, that listener decides on retry. displayListener then
    // hears only if no retry is wanted or the retry finds no result. The return skips the direct
    // notice below.
    adAdapter?.adapterName?.let { adUnitId ->
      lifecycleListener?.let {
        // Read once here; if the activity has been collected by now, a retry request falls through
        // to the failure notice instead.
        val activity = activityRef?.get()
        it.onAdShowRequested(adUnitId) { willRetry ->
          if (willRetry && activity != null) {
            taskExecutorService.runOnIoThread {
              // A retry that again finds no result reports the original error, not AD_NOT_READY.
              if (!tryShowAd(activity, isRetry = true)) {
                taskExecutorService.runOnMainThread {
                  displayListener?.onAdShowFailed(
                    adAdapter.adInfo,
                    error,
                    AdCallbackParams.from(adAdapter)
                  )
                }
              }
            }
          } else {
            // With no retry wanted, the original error is posted to the main thread.
            taskExecutorService.runOnMainThread {
              displayListener?.onAdShowFailed(
                adAdapter.adInfo,
                error,
                AdCallbackParams.from(adAdapter)
              )
            }
          }
        }
        return
      }
    }
    // Reached when the adapter or its name is missing, or when lifecycleListener is null; the
    // notice is sent directly on the calling thread.
    displayListener?.onAdShowFailed(
      adAdapter?.adInfo,
      error,
      AdCallbackParams.from(adAdapter)
    )
  }

  /**
   * Returns true once a result is found and its show is scheduled, and false when the strategy has
   * no result.
   */
  private fun tryShowAd(activity: Activity, isRetry: Boolean): Boolean {
    // Emits int-ad-retrieved on each attempt, retries included.
    val adResult = showAd2(fireEvent = true)
    if (adResult == null) {
      // Only the first attempt reports AD_NOT_READY; on a retry the caller reports the original
      // error instead.
      if (!isRetry) {
        taskExecutorService.runOnMainThread { fireAdNotReady() }
      }
      siriusLogger.debug("showAd() - Ad unit result null - Exit")
      return false
    }
    // Results reaching display must hold an ActivityAdapterInitializer; otherwise the cast throws.
    val adAdapter = adResult.adAdapter as ActivityAdapterInitializer

    // On affected versions, adapters whose partnerName isn't "elvelin" get cutout mode NEVER while
    // shown.
    if (needsWorkaround && adAdapter.partnerName != "elvelin") {
      taskExecutorService.runOnBackgroundThread {
        activity.setDisplayCutoutMode(flags)
      }
    }

    // The show is posted to the main thread, while the result is marked EXPIRED and passed to the
    // processor here.
    finishAdUnitResult(
      adResult,
      doSuccessAction = { showFullpageAd(adAdapter, activity) },
      finalState = AdResultState.EXPIRED
    )
    return true
  }

  /**
   * Runs the base handling first, then sends an id-based notice to lifecycleListener.
   */
  override fun onAdClicked(adAdapter: AdAdapter) {
    super.onAdClicked(adAdapter)
    lifecycleListener?.onAdShownNotify(adAdapter.adapterName)
  }

  /**
   * Announces the show to displayListener, then attaches the adapter with this controller as its
   * listener, so the adapter's events come back to these overrides.
   */
  private fun showFullpageAd(adAdapter: ActivityAdapterInitializer, activity: Activity) {
    notifyAdWillShow(adAdapter)
    adAdapter.attach(activity, this)
  }
}
