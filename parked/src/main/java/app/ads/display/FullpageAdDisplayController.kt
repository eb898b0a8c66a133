package app.ads.display

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Build
import android.view.WindowManager
import ad.storage.AdResultState
import ads.adapter.AdAdapter
import ads.adapter.AdapterShower
import ads.callback.AdCallbackParams
import ads.callback.AdEventCallback
import ads.format.AdFormat
import ads.format.SiriusLogs
import androidx.annotation.RestrictTo
import app.errors.SdkError
import app.service2.AppService
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import com.elvelin.inventory.navidad.core.common.displayCutoutMode
import telemetry.TelemetryEvents
import units.AdUnit2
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
), ActivityAdDisplay {

  /**
   * Held weakly so a kept controller does not keep a finished activity alive.
   */
  private var activityRef: WeakReference<Activity>? = null

  // Cutout mode applied while an ad from another network is shown
  @SuppressLint("InlinedApi")
  private val flags: Int = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER

  // Cutout mode restored once the ad is dismissed or fails to show
  @SuppressLint("InlinedApi")
  private var systemUiFlags: Int? = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS

  /**
   * True on API 28 up to but not including 35.
   */
  private val needsWorkaround =
    Build.VERSION.SDK_INT in Build.VERSION_CODES.P..<Build.VERSION_CODES.VANILLA_ICE_CREAM

  override fun show3(
    activity: Activity,
    callback: AdEventCallback?
  ) {
    activityRef = WeakReference(activity)
    if (needsWorkaround) {
      // Saves the activity's current cutout mode so it can be restored after the ad.
      systemUiFlags = activity.displayCutoutMode
    }
    taskExecutor.runOnIoThread {
      SiriusLogs.logger.debug(AdFormat.logMarkerFor(adUnit), "show")
      appServices.lifecycleTelemetry.track(TelemetryEvents.create("api-ad-show", adUnit))
      this.displayCallback?.onShowStarted()
      // Set before tryShowAd so a not-ready result or show failure reaches this callback.
      this.callback = callback
      tryShowAd(activity, isRetry = false)
      SiriusLogs.logger.debug("show() - Exit")
    }
  }

  override fun onAdapterReady(adAdapter: AdAdapter) {
    super.onAdapterReady(adAdapter)
    // Requires show3 to have run first; otherwise activityRef is null and this throws.
    if (needsWorkaround) activityRef!!.get()?.displayCutoutMode = systemUiFlags
  }

  override fun onAdapterFailed(adAdapter: AdAdapter?, error: SdkError) {
    taskExecutor.shutdown()
    if (needsWorkaround) activityRef!!.get()?.displayCutoutMode = systemUiFlags
    SiriusLogs.logger.debug(AdFormat.logMarkerFor(adUnit), "Ad show failed: ${adAdapter?.adUnitId ?: "null"} [$error]")

    // With an adapter id and a displayCallback, that callback decides on retry. callback then
    // hears only if no retry is wanted or the retry finds no result. The return skips the direct
    // notice below.
    adAdapter?.adUnitId?.let { adUnitId ->
      displayCallback?.let {
        // Captured now; if the activity has been collected by then, no retry is attempted.
        val activity = activityRef?.get()
        it.onAdShowFailed(adUnitId) { willRetry ->
          if (willRetry && activity != null) {
            taskExecutor.runOnIoThread {
              // isRetry = true suppresses a second AD_NOT_READY, so the original error is reported
              // instead.
              if (!tryShowAd(activity, isRetry = true)) {
                taskExecutor.runOnBackgroundThread {
                  callback?.onAdShowFailed(
                    adAdapter.adInfo,
                    error,
                    AdCallbackParams.fromAdapter(adAdapter)
                  )
                }
              }
            }
          } else {
            taskExecutor.runOnBackgroundThread {
              callback?.onAdShowFailed(
                adAdapter.adInfo,
                error,
                AdCallbackParams.fromAdapter(adAdapter)
              )
            }
          }
        }
        return
      }
    }
    callback?.onAdShowFailed(
      adAdapter?.adInfo,
      error,
      AdCallbackParams.fromAdapter(adAdapter)
    )
  }

  private fun tryShowAd(activity: Activity, isRetry: Boolean): Boolean {
    val adResult = fetchAdResult(fireEvent = true)
    if (adResult == null) {
      // Only the first attempt reports not-ready; a retry leaves reporting to its caller.
      if (!isRetry) {
        taskExecutor.runOnBackgroundThread { notifyAdNotReady() }
      }
      SiriusLogs.logger.debug("showAd() - Ad unit result null - Exit")
      return false
    }
    // Results reaching display must hold an AdapterShower; otherwise the cast throws.
    val adAdapter = adResult.adAdapter as AdapterShower

    // Ads from other networks get cutout mode NEVER while shown.
    if (needsWorkaround && adAdapter.networkName != "elvelin") {
      taskExecutor.runOnBackgroundThread {
        activity.displayCutoutMode = flags
      }
    }

    // The result is marked EXPIRED as soon as the show is scheduled, before the adapter reports
    // anything.
    completeAdUnitResult(
      adResult,
      task = { showFullpageAd(adAdapter, activity) },
      state = AdResultState.EXPIRED
    )
    return true
  }

  override fun onAdapterCleaned(adAdapter: AdAdapter) {
    super.onAdapterCleaned(adAdapter)
    displayCallback?.onAdShown(adAdapter.adUnitId)
  }

  private fun showFullpageAd(adAdapter: AdapterShower, activity: Activity) {
    // Listeners are told before the adapter starts showing.
    notifyAdWillShow(adAdapter)
    adAdapter.show(activity, this)
  }
}
