/*
 * Implements AdApi for one ad unit by passing load and show requests to a selector controller and
 * a display controller, then turning their callbacks into telemetry events, log lines and
 * RewardedAdListener calls. There are two entry paths. load and show use the class's own
 * loadCallback and showCallback, which notify the app's listener. loadAd and showAd pass the
 * caller's callbacks straight through, so the listener is never notified on that path. Every
 * request sets the selector's activity first, and every listener call is posted through
 * notifyListener onto mainDispatcher.
 */
package belnero

import android.app.Activity
import androidx.annotation.RestrictTo
import androidx.annotation.UiThread
import ads.api.AdApi
import ads.api.AdUnit
import ads.callback.AdCallbackParams
import ads.callback.AdEventCallback
import ads.callback.AdResultListener
import app.ads.display.ActivityAdDisplay
import app.cacher.extractFloorPrice
import app.errors.SdkError
import app.logging.componentLogger
import app.logging.itemLogger
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.RewardedAdListener
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import logtags.LogTags
import mediation.errors.toAdErrorCode
import mediation.errors.toErrorCode
import mediation.errors.toLoadError
import mediation.errors.toShowError
import telemetry.LifecycleTelemetry
import telemetry.TelemetryEvents

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class BelneRo(
    val adUnit: AdUnit,
    private val selectorController: SelectorController,
    private val displayController: ActivityAdDisplay,
    private val appScope: CoroutineScope,
    private val mainDispatcher: CoroutineDispatcher,
    private val lifecycleTelemetry: LifecycleTelemetry,
) : AdApi {
    // --- Public API ---
    override var listener: RewardedAdListener? = null
    /**
     * Read fresh on each load call. It supplies the floor price for the load telemetry event. In
     * load() it is also copied into a new mutable map for the selector, so later edits to this map
     * do not change a load already started.
     */
    override var customParameters: Map<String, Any>? = null

    init {
        // Connects display events to the selector once, at construction, so this link is in place
        // before any show call reaches displayController.
        displayController.setCallback(selectorController)
    }

    // --- Internal Callback Wiring ---
    private val loadCallback: AdResultListener =
        object : AdResultListener {
            // Tags the "api-ad-loaded" event with the selection and cacher ids from params. It
            // then posts onRewardedAdLoaded to the listener rather than calling it on the current
            // thread.
            override fun onSuccess(
                adInfo: AdInfo,
                params: AdCallbackParams,
            ) {
                lifecycleTelemetry.record(
                    TelemetryEvents.apiEvent(
                        "api-ad-loaded",
                        adUnit,
                        adInfo = adInfo,
                        isLoaded = true,
                        selectionId = params.selectionId,
                        cacherId = params.cacherId,
                    ),
                )
                logDebug("onRewardedAdLoaded adInfo=$adInfo")
                notifyListener { onRewardedAdLoaded(adInfo) }
            }

            // The same SdkError is converted twice. toLoadError gives the value handed to the
            // listener and logged, while toErrorCode gives the code stored in telemetry. The
            // telemetry event carries no adInfo or ids because a failed load has none.
            override fun onError(error: SdkError) {
                val loadError = error.toLoadError()
                lifecycleTelemetry.record(
                    TelemetryEvents.apiEvent(
                        "api-ad-load-failed",
                        adUnit,
                        errorCode = error.toErrorCode(),
                    ),
                )
                logDebug("onRewardedAdLoadFailed $loadError")
                notifyListener { onRewardedAdLoadFailed(loadError) }
            }
        }

    /**
     * Handed to displayController by show(). Most handlers record one telemetry event, log it and
     * forward it to the listener. The two "[internal]" handlers further down only log a warning
     * and never reach the listener.
     */
    private val showCallback: AdEventCallback =
        object : AdEventCallback {
            override fun onAdShown(
                adInfo: AdInfo,
                params: AdCallbackParams,
            ) {
                lifecycleTelemetry.record(
                    TelemetryEvents.apiEvent(
                        "api-ad-clicked",
                        adUnit,
                        adInfo = adInfo,
                        selectionId = params.selectionId,
                        cacherId = params.cacherId,
                    ),
                )
                logDebug("onRewardedAdClicked $adInfo")
                notifyListener { onRewardedAdClicked(adInfo) }
            }

            override fun onAdClicked(
                adInfo: AdInfo,
                params: AdCallbackParams,
            ) {
                lifecycleTelemetry.record(
                    TelemetryEvents.apiEvent(
                        "api-ad-closed",
                        adUnit,
                        adInfo = adInfo,
                        selectionId = params.selectionId,
                        cacherId = params.cacherId,
                    ),
                )
                logDebug("onRewardedAdClosed adInfo=$adInfo")
                notifyListener { onRewardedAdClosed(adInfo) }
            }

            // Marks the event with isLoaded = true and forwards it as onRewardedAdShown.
            override fun onAdDisplayed(
                adInfo: AdInfo,
                params: AdCallbackParams,
            ) {
                lifecycleTelemetry.record(
                    TelemetryEvents.apiEvent(
                        "api-ad-shown-callback",
                        adUnit,
                        adInfo = adInfo,
                        isLoaded = true,
                        selectionId = params.selectionId,
                        cacherId = params.cacherId,
                    ),
                )
                logDebug("onRewardedAdShown $adInfo")
                notifyListener { onRewardedAdShown(adInfo) }
            }

            override fun onAdLoadFailed(adUnits: AdUnit) {
                logWarn("[internal] onOfflineAdClicked $adUnits")
            }

            // The ad info is nullable here, and it is passed as is to both telemetry and the
            // listener. The error code comes from toAdErrorCode, not the toErrorCode used on the
            // load path.
            override fun onAdShowFailed(
                info: AdInfo?,
                error: SdkError,
                params: AdCallbackParams,
            ) {
                val showError = error.toShowError()
                lifecycleTelemetry.record(
                    TelemetryEvents.apiEvent(
                        "api-ad-show-failed",
                        adUnit,
                        adInfo = info,
                        errorCode = error.toAdErrorCode(),
                        isLoaded = true,
                        selectionId = params.selectionId,
                        cacherId = params.cacherId,
                    ),
                )
                logDebug("onRewardedAdShowFailed adInfo=$info error=$showError")
                notifyListener { onRewardedAdShowFailed(info, showError) }
            }

            override fun onAdImpression(
                adInfo: AdInfo,
                params: AdCallbackParams,
            ) {
                lifecycleTelemetry.record(
                    TelemetryEvents.apiEvent(
                        "api-reward-earned",
                        adUnit,
                        adInfo = adInfo,
                        selectionId = params.selectionId,
                        cacherId = params.cacherId,
                    ),
                )
                logDebug("onRewardedAdRewardEarned adInfo=$adInfo")
                notifyListener { onRewardedAdRewardEarned(adInfo) }
            }

            override fun onAdStarted(
                adInfo: AdInfo,
                params: AdCallbackParams,
            ) {
                val impressionRevenue = adInfo.adImpressionValue
                // Guard: when adImpressionValue is null, only an error is logged. No telemetry
                // event is recorded and the listener is never called, so a missing value drops the
                // revenue notification entirely.
                if (impressionRevenue == null) {
                    logError("onRewardedAdRevenue adImpressionValue is null!")
                } else {
                    lifecycleTelemetry.record(
                        TelemetryEvents.apiEvent(
                            "api-ad-revenue",
                            adUnit,
                            adInfo = adInfo,
                            isLoaded = true,
                            selectionId = params.selectionId,
                            cacherId = params.cacherId,
                        ),
                    )
                    logDebug("onRewardedAdRevenue $adInfo")
                    notifyListener { onRewardedAdRevenue(adInfo) }
                }
            }

            override fun onAdClosed(adInfo: AdInfo) {
                logWarn("[internal] onAdWillShow adInfo=$adInfo")
            }
        }

    /**
     * logDebug and logError go through componentLogger, while logWarn uses itemLogger. All three
     * prefix the message with the class tag and adUnit.
     */
    private fun logDebug(msg: String) = componentLogger(LogTags, "api").debug("[BelneRo] $adUnit $msg")

    private fun logWarn(msg: String) = itemLogger(LogTags, "api").warn("[BelneRo] $adUnit $msg")

    private fun logError(msg: String) = componentLogger(LogTags, "api").error("[BelneRo] $adUnit $msg")

    // --- Helper to safely notify listeners on Main thread ---
    private fun notifyListener(block: RewardedAdListener.() -> Unit) {
        // Each notification runs as its own coroutine on mainDispatcher, whatever thread the
        // callback arrived on. The listener is read when that coroutine runs, not when the event
        // fired. If the listener is null by then, the event is silently dropped.
        appScope.launch(mainDispatcher) {
            listener?.block()
        }
    }

    // --- Public API Methods ---
    @UiThread
    override suspend fun loadAd(
        activity: Activity,
        o7AdsLoadCallback: AdResultListener,
    ) {
        // Suspending variant. It records the load event and sets the activity, then suspends in
        // startSelectionWhenStarted with the caller's callback. Unlike load(), it never passes
        // customParameters to the selector, so only the floor-price telemetry sees them.
        val floorPrice = customParameters.extractFloorPrice()
        lifecycleTelemetry.record(
            TelemetryEvents.apiEvent(
                "api-ad-load",
                adUnit,
                floorPrice = floorPrice?.toDouble(),
            ),
        )
        logWarn("[internal] load()")
        selectorController.setActivity(activity)
        selectorController.startSelectionWhenStarted(activity, o7AdsLoadCallback)
    }

    @UiThread
    override fun showAd(
        activity: Activity,
        o7AdsShowCallback: AdEventCallback,
    ) {
        // Shows with the caller's callback instead of showCallback, so no listener notification or
        // api telemetry is produced here.
        logWarn("[internal] show()")
        selectorController.setActivity(activity)
        displayController.show(activity, o7AdsShowCallback)
    }

    @UiThread
    override fun load(activity: Activity) {
        val floorPrice = customParameters.extractFloorPrice()
        lifecycleTelemetry.record(
            TelemetryEvents.apiEvent(
                "api-ad-load",
                adUnit,
                floorPrice = floorPrice?.toDouble(),
            ),
        )
        logDebug("load()")
        // The activity and a copy of the parameters are set synchronously, before the selection
        // coroutine starts, so the selector has both when selection begins.
        selectorController.setActivity(activity)
        selectorController.setCustomParameters(customParameters?.toMutableMap())
        // Launched in appScope's own context rather than mainDispatcher. load() therefore returns
        // right away, and results arrive later through loadCallback.
        appScope.launch {
            selectorController.startSelectionWhenStarted(activity, loadCallback)
        }
    }

    @UiThread
    override fun show(activity: Activity) {
        logDebug("show()")
        selectorController.setActivity(activity)
        // Routes all display events through showCallback, and from there to the listener.
        displayController.show(activity, showCallback)
    }
}
