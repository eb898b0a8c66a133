/*
 * Exposes an interstitial ad unit to app code by passing load requests to the selector controller
 * and show requests to the display controller. Each load records an "api-ad-load" telemetry event
 * with any floor price parsed from customParameters, then hands over the activity and a map
 * snapshot of the parameters. There are two pairs of entry points. The internal pair passes a
 * caller-supplied callback straight through, while the public pair uses the private loadCallback
 * and showCallback objects, which record telemetry, log, and forward events to the public listener
 * on the main dispatcher. The public load() returns at once and loads in appScope, whereas
 * loadWithCallback suspends its caller.
 */
package ads.interstitial

import android.app.Activity
import androidx.annotation.RestrictTo
import androidx.annotation.UiThread
import ads.callback.AdCallbackParams
import ads.callback.AdEventCallback
import ads.callback.AdResultListener
import ads.selection.SelectorController
import app.ads.display.ActivityAdDisplay
import app.cacher.extractFloorPrice
import app.errors.SdkError
import app.logging.componentLogger
import app.logging.itemLogger
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.InterstitialAdListener
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import mediation.errors.ErrorMapper
import tags.LogTags
import telemetry.LifecycleTelemetry
import telemetry.TelemetryEvents
import units.AdUnit2
import units.ShowCallbackBase

/**
 * Interstitial ad unit.
 *
 * Delegates to [SelectorController] for ad loading and [ActivityAdDisplay] for rendering.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class InterstitialAdUnit internal constructor(
    val adUnit: AdUnit2,
    private val selectorController: SelectorController,
    private val displayController: ActivityAdDisplay,
    private val appScope: CoroutineScope,
    private val mainDispatcher: CoroutineDispatcher,
    private val lifecycleTelemetry: LifecycleTelemetry,
) : ShowCallbackBase {

    /**
     * Read at the start of every load; a snapshot is passed on, so changing this map after a load
     * has started does not affect that load.
     */
    override var customParameters: Map<String, Any?>? = null
    /**
     * Read only when a queued notification runs, not when the event fires, so a null listener
     * drops events and a listener swapped in before dispatch receives them.
     */
    override var listener: InterstitialAdListener? = null

    init {
        // Wired once at construction so that every show, from either entry point, reports display
        // events back to the selector controller.
        displayController.callback = selectorController
    }

    //region internal load/show

    @UiThread
    override suspend fun loadWithCallback(activity: Activity, callback: AdResultListener) {
        // A null result gives a null priceFloor in the telemetry event rather than skipping the
        // event.
        val floor = customParameters.extractFloorPrice()
        lifecycleTelemetry.track(
            TelemetryEvents.createEvent(
                eventName = "api-ad-load",
                adUnit = adUnit,
                priceFloor = floor?.toDouble(),
            )
        )
        logInfo("[internal] load()")
        // The activity field is shared and overwritten by both load and show, so the controller
        // always holds the activity from the most recent call.
        selectorController.activity = activity
        // toMap gives the controller its own copy, so later changes to the caller's map cannot
        // leak into this load.
        selectorController.customParameters = customParameters?.toMap()
        // Results go only to the supplied callback; the loaded and failed telemetry and listener
        // notifications in loadCallback do not run on this path.
        selectorController.load(activity, callback)
    }

    /**
     * The supplied callback receives display events directly, so the public listener is not
     * notified for shows started here.
     */
    @UiThread
    override fun showWithCallback(activity: Activity, callback: AdEventCallback) {
        logInfo("[internal] show()")
        selectorController.activity = activity
        displayController.show(activity, callback)
    }

    //endregion

    //region public load/show

    @UiThread
    override fun load(activity: Activity) {
        val floor = customParameters.extractFloorPrice()
        lifecycleTelemetry.track(
            TelemetryEvents.createEvent(
                eventName = "api-ad-load",
                adUnit = adUnit,
                priceFloor = floor?.toDouble(),
            )
        )
        logDebug("load()")
        selectorController.activity = activity
        selectorController.customParameters = customParameters?.toMap()
        // Launched in appScope so load() does not block the UI thread; the outcome arrives through
        // loadCallback rather than a return value.
        appScope.launch {
            selectorController.load(activity, loadCallback)
        }
    }

    @UiThread
    override fun show(activity: Activity) {
        logDebug("show()")
        selectorController.activity = activity
        // Routing through showCallback is what turns display events into telemetry and public
        // listener calls.
        displayController.show(activity, showCallback)
    }

    //endregion

    //region callbacks

    private val loadCallback = object : AdResultListener {
        // Tracks the loaded event with its selection and cacher ids before queuing the listener
        // call, so telemetry is recorded even when no listener is set.
        override fun onSuccess(adInfo: AdInfo, params: AdCallbackParams) {
            lifecycleTelemetry.track(
                TelemetryEvents.createEvent(
                    eventName = "api-ad-loaded",
                    adUnit = adUnit,
                    adInfo = adInfo,
                    successful = true,
                    selectionId = params.selectionId,
                    cacherId = params.cacherId,
                )
            )
            logDebug("onInterstitialAdLoaded adInfo=$adInfo")
            notifyListener { it.onInterstitialAdLoaded(adInfo) }
        }

        override fun onError(error: SdkError) {
            lifecycleTelemetry.track(
                TelemetryEvents.createEvent(
                    eventName = "api-ad-load-failed",
                    adUnit = adUnit,
                    adErrorCode = ErrorMapper.toErrorCode(error),
                )
            )
            // The error is mapped twice: once to a numeric code for telemetry and once to the load
            // error object handed to the listener.
            val loadError = ErrorMapper.toLoadError(error)
            logDebug("onInterstitialAdLoadFailed error=$loadError")
            notifyListener { it.onInterstitialAdLoadFailed(loadError) }
        }
    }

    private val showCallback = object : AdEventCallback {
        // Each handler in this object follows the same order: track telemetry, log, then queue the
        // listener notification.
        override fun onAdStarted(adInfo: AdInfo, params: AdCallbackParams) {
            lifecycleTelemetry.track(
                TelemetryEvents.createEvent(
                    eventName = "api-ad-shown-callback",
                    adUnit = adUnit,
                    adInfo = adInfo,
                    successful = true,
                    selectionId = params.selectionId,
                    cacherId = params.cacherId,
                )
            )
            logDebug("onInterstitialAdShown adInfo=$adInfo")
            notifyListener { it.onInterstitialAdShown(adInfo) }
        }

        override fun onAdLoadFailed(adUnit: AdUnit2) {
            logInfo("[internal] onOfflineAdClicked $adUnit")
        }

        override fun onAdClicked(adInfo: AdInfo, params: AdCallbackParams) {
            lifecycleTelemetry.track(
                TelemetryEvents.createEvent(
                    eventName = "api-ad-clicked",
                    adUnit = adUnit,
                    adInfo = adInfo,
                    selectionId = params.selectionId,
                    cacherId = params.cacherId,
                )
            )
            logDebug("onInterstitialAdClicked $adInfo")
            notifyListener { it.onInterstitialAdClicked(adInfo) }
        }

        override fun onAdRewarded(adInfo: AdInfo, params: AdCallbackParams) {
            lifecycleTelemetry.track(
                TelemetryEvents.createEvent(
                    eventName = "api-ad-closed",
                    adUnit = adUnit,
                    adInfo = adInfo,
                    selectionId = params.selectionId,
                    cacherId = params.cacherId,
                )
            )
            logDebug("onInterstitialAdClosed adInfo=$adInfo")
            notifyListener { it.onInterstitialAdClosed(adInfo) }
        }

        override fun onAdImpression(adInfo: AdInfo, params: AdCallbackParams) {
            // An impression without a value only produces a warning; no revenue telemetry is sent
            // and the listener is not told.
            if (adInfo.adImpressionValue == null) {
                logWarn("onInterstitialAdRevenue adImpressionValue is null!")
            } else {
                lifecycleTelemetry.track(
                    TelemetryEvents.createEvent(
                        eventName = "api-ad-revenue",
                        adUnit = adUnit,
                        adInfo = adInfo,
                        successful = true,
                        selectionId = params.selectionId,
                        cacherId = params.cacherId,
                    )
                )
                logDebug("onInterstitialAdRevenue $adInfo")
                notifyListener { it.onInterstitialAdRevenue(adInfo) }
            }
        }

        override fun onAdClosed(info: AdInfo) {
            logInfo("[internal] onAdWillShow adInfo=$info")
        }

        // info is nullable and is passed unchanged to both telemetry and the listener, so the
        // listener must handle a show failure with no ad info.
        override fun onAdShowFailed(info: AdInfo?, error: SdkError, params: AdCallbackParams) {
            lifecycleTelemetry.track(
                TelemetryEvents.createEvent(
                    eventName = "api-ad-show-failed",
                    adUnit = adUnit,
                    adInfo = info,
                    adErrorCode = ErrorMapper.toAdErrorCode(error),
                    successful = false,
                    selectionId = params.selectionId,
                    cacherId = params.cacherId,
                )
            )
            // Telemetry uses toAdErrorCode here, unlike the load path, which uses toErrorCode.
            val showError = ErrorMapper.toShowError(error)
            logDebug("onInterstitialAdShowFailed adInfo=$info, error=$showError")
            notifyListener { it.onInterstitialAdShowFailed(info, showError) }
        }
    }

    //endregion

    //region logging

    private fun logDebug(message: String) {
        // Every message is prefixed with the ad unit, so log lines from several units can be told
        // apart.
        LogTags.INTERSTITIAL.componentLogger("api").debug("[InterstitialApi] $adUnit $message")
    }

    private fun logInfo(message: String) {
        LogTags.INTERSTITIAL.itemLogger("api").info("[InterstitialApi] $adUnit $message")
    }

    private fun logWarn(message: String) {
        LogTags.INTERSTITIAL.componentLogger("api").warn("[InterstitialApi] $adUnit $message")
    }

    //endregion

    //region helpers

    // Runs the block against the current listener, if any, on the main dispatcher.
    private fun notifyListener(block: (InterstitialAdListener) -> Unit) {
        // Callbacks may fire on any thread; launching on mainDispatcher delivers listener calls on
        // that dispatcher, and the listener is looked up only when the coroutine runs.
        appScope.launch(mainDispatcher) {
            listener?.let(block)
        }
    }

    //endregion
}
