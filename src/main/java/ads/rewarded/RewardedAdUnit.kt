/*
 * Wraps a mediation ad unit as a rewarded-ad API object. Load requests go to the selector
 * controller and show requests go to the display controller. Most resulting events are recorded as
 * lifecycle telemetry, logged, and then forwarded to the app's listener on the main dispatcher.
 * Each action has two entry points: loadRewardedAd and showRewardedAd hand results to a callback
 * supplied by the caller, while load and show route them through the internal loadCallback and
 * showCallback objects to the public listener. Before every load and show, the activity is pushed
 * into the selector, and each load also copies customParameters into it.
 */
package ads.rewarded

import android.app.Activity
import ads.cache2.getFloorPrice
import ads.mediation.AdUnit2
import ads.mediation.RewardedAdWrapper
import ads.util.toLoadError
import ads.util.toLoadReason
import ads.util.toShowError
import ads.util.toShowReason
import ads.util.BestLoadedAdRelay
import ad.display.FullpageDisplayListener
import app.ads.AdCallbackParams
import app.ads.AdLoadListener
import app.ads.AdStateListener
import app.errors.SdkError
import app.logging.collectionLogger
import app.logging.inventoryLogger
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.BestLoadedAdListener
import com.elvelin.sirius.api.RewardedAdListener
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import lifecycle2.LifecycleEventFactory
import lifecycle2.LifecycleEventSink
import timber.log.Timber

class RewardedAdUnit(
    val adUnit: AdUnit2,
    private val selectorController: RewardedAdSelectorController,
    private val displayController: FullpageDisplayListener,
    private val appScope: CoroutineScope,
    private val mainDispatcher: CoroutineDispatcher,
    private val lifecycleTelemetry: LifecycleEventSink
) : RewardedAdWrapper {
    /**
     * notifyListener reads this field when its coroutine runs, not when the event arrives. A
     * listener set or cleared in between therefore decides whether the event is delivered.
     */
    private var _listener: RewardedAdListener? = null
    override var listener: RewardedAdListener?
        get() = _listener
        set(value) {
            _listener = value
        }
    /**
     * This is read at every load. The value is copied with toMap before it reaches the selector,
     * so edits to the caller's map only take effect on the next load. Null is passed through as
     * null.
     */
    override var customParameters: Map<String, Any>? = null

    /**
     * The relay shares this unit's scope, dispatcher and selector controller. Both bestLoadedAd
     * and bestLoadedAdListener delegate to it.
     */
    private val bestLoadedAdHolder = BestLoadedAdRelay(appScope, mainDispatcher, selectorController)

    override val bestLoadedAd: AdInfo?
        get() = bestLoadedAdHolder.getAdInfo()

    override var bestLoadedAdListener: BestLoadedAdListener?
        get() = bestLoadedAdHolder.getListener()
        set(value) {
            bestLoadedAdHolder.setListener(value)
        }

    init {
        // Display outcomes are reported back to the selector controller, so the selector learns of
        // show results without this class relaying them.
        displayController.setResultCallback(selectorController)
    }

    private fun logDebug(message: String) {
        Timber.collectionLogger("api").debug("[BelneRo] $adUnit $message")
    }

    private fun logInfo(message: String) {
        Timber.inventoryLogger("api").info("[BelneRo] $adUnit $message")
    }

    private fun logError(message: String) {
        Timber.collectionLogger("api").error("[BelneRo] $adUnit $message")
    }

    // Delivers the callback to the current listener on the main dispatcher.
    private fun notifyListener(block: (RewardedAdListener) -> Unit) {
        // Each callback launches its own coroutine on the main dispatcher, so events arriving on
        // any thread reach the listener on main. If no listener is set when the coroutine runs,
        // the event is silently dropped.
        appScope.launch(mainDispatcher) { _listener?.let(block) }
    }

    /**
     * This callback is used only by load(). Results from loadRewardedAd go to that caller's
     * callback instead.
     */
    private val loadCallback = object : AdLoadListener {
        override fun onAdLoaded(adInfo: AdInfo, params: AdCallbackParams) {
            // The loaded event carries selection and cacher ids and is marked important. The
            // failure event below carries only a reason.
            lifecycleTelemetry.emit(
                LifecycleEventFactory.createEvent(
                    eventId = "api-ad-loaded",
                    adUnit = adUnit,
                    adInfo = adInfo,
                    isImportant = true,
                    selectionId = params.selectionId,
                    cacherId = params.cacherId
                )
            )
            logDebug("onRewardedAdLoaded adInfo=$adInfo")
            notifyListener { it.onRewardedAdLoaded(adInfo) }
        }

        override fun onError(error: SdkError) {
            lifecycleTelemetry.emit(
                LifecycleEventFactory.createEvent(
                    eventId = "api-ad-load-failed",
                    adUnit = adUnit,
                    reason = error.toLoadReason()
                )
            )
            // The error is converted once, so the logged error and the one delivered to the
            // listener are the same object.
            val loadError = error.toLoadError()
            logDebug("onRewardedAdLoadFailed $loadError")
            notifyListener { it.onRewardedAdLoadFailed(loadError) }
        }
    }

    /**
     * This suspends until selectorController.loadAd returns. It emits the same "api-ad-load" event
     * as load(), but results reach only the given callback, never the public listener.
     */
    override suspend fun loadRewardedAd(activity: Activity, callback: AdLoadListener) {
        lifecycleTelemetry.emit(
            LifecycleEventFactory.createEvent(
                eventId = "api-ad-load",
                adUnit = adUnit,
                floorPrice = customParameters.getFloorPrice()?.toDouble()
            )
        )
        logInfo("[internal] load()")
        // The activity and parameters are set before loadAd, so the selector loads with the
        // current activity and a fresh copy of the parameters.
        selectorController.setActivity(activity)
        selectorController.setCustomParameters(customParameters?.toMap())
        selectorController.loadAd(activity, callback)
    }

    override fun load(activity: Activity) {
        lifecycleTelemetry.emit(
            LifecycleEventFactory.createEvent(
                eventId = "api-ad-load",
                adUnit = adUnit,
                floorPrice = customParameters.getFloorPrice()?.toDouble()
            )
        )
        logDebug("load()")
        selectorController.setActivity(activity)
        selectorController.setCustomParameters(customParameters?.toMap())
        // This call returns immediately. The load runs in appScope on the scope's own dispatcher,
        // and its outcome arrives later through loadCallback.
        appScope.launch {
            selectorController.loadAd(activity, loadCallback)
        }
    }

    /**
     * No request telemetry is emitted here. Events from the display controller go straight to the
     * supplied callback.
     */
    override fun showRewardedAd(activity: Activity, callback: AdStateListener) {
        logInfo("[internal] show()")
        selectorController.setActivity(activity)
        displayController.show2(activity, callback)
    }

    override fun show(activity: Activity) {
        logDebug("show()")
        // The activity is refreshed on the selector before display, matching the order used on the
        // load paths.
        selectorController.setActivity(activity)
        displayController.show2(activity, showCallback)
    }

    /**
     * Kotlin initializes this after the init block runs. It is only referenced from show(), which
     * cannot be called until construction has finished.
     */
    private val showCallback =
        object : AdStateListener {

            override fun onAdShown(adInfo: AdInfo, params: AdCallbackParams) {
                lifecycleTelemetry.emit(
                    LifecycleEventFactory.createEvent(
                        eventId = "api-ad-shown-callback",
                        adUnit = adUnit,
                        adInfo = adInfo,
                        isImportant = true,
                        selectionId = params.selectionId,
                        cacherId = params.cacherId
                    )
                )
                logDebug("onRewardedAdShown $adInfo")
                notifyListener { it.onRewardedAdShown(adInfo) }
            }

            // The ad info may be null, and it is passed through as is to both telemetry and the
            // listener.
            override fun onAdShowFailed(info: AdInfo?, error: SdkError, params: AdCallbackParams) {
                lifecycleTelemetry.emit(
                    LifecycleEventFactory.createEvent(
                        eventId = "api-ad-show-failed",
                        adUnit = adUnit,
                        adInfo = info,
                        reason = error.toShowReason(),
                        isImportant = true,
                        selectionId = params.selectionId,
                        cacherId = params.cacherId
                    )
                )
                val showError = error.toShowError()
                logDebug("onRewardedAdShowFailed adInfo=$info error=$showError")
                notifyListener { it.onRewardedAdShowFailed(info, showError) }
            }

            override fun onAdClicked(info: AdInfo, params: AdCallbackParams) {
                lifecycleTelemetry.emit(
                    LifecycleEventFactory.createEvent(
                        eventId = "api-ad-clicked",
                        adUnit = adUnit,
                        adInfo = info,
                        selectionId = params.selectionId,
                        cacherId = params.cacherId
                    )
                )
                logDebug("onRewardedAdClicked $info")
                notifyListener { it.onRewardedAdClicked(info) }
            }

            override fun onAdHidden(adInfo: AdInfo, params: AdCallbackParams) {
                lifecycleTelemetry.emit(
                    LifecycleEventFactory.createEvent(
                        eventId = "api-ad-closed",
                        adUnit = adUnit,
                        adInfo = adInfo,
                        selectionId = params.selectionId,
                        cacherId = params.cacherId
                    )
                )
                logDebug("onRewardedAdClosed adInfo=$adInfo")
                notifyListener { it.onRewardedAdClosed(adInfo) }
            }

            override fun onAdReward(adInfo: AdInfo, params: AdCallbackParams) {
                lifecycleTelemetry.emit(
                    LifecycleEventFactory.createEvent(
                        eventId = "api-reward-earned",
                        adUnit = adUnit,
                        adInfo = adInfo,
                        selectionId = params.selectionId,
                        cacherId = params.cacherId
                    )
                )
                logDebug("onRewardedAdRewardEarned adInfo=$adInfo")
                notifyListener { it.onRewardedAdRewardEarned(adInfo) }
            }

            override fun onAdDestroyed(adInfo: AdInfo, params: AdCallbackParams) {
                // A revenue event is emitted only when adImpressionValue is present. Otherwise an
                // error is logged and neither telemetry nor the listener is notified.
                if (adInfo.adImpressionValue == null) {
                    logError("onRewardedAdRevenue adImpressionValue is null!")
                    return
                }
                lifecycleTelemetry.emit(
                    LifecycleEventFactory.createEvent(
                        eventId = "api-ad-revenue",
                        adUnit = adUnit,
                        adInfo = adInfo,
                        isImportant = true,
                        selectionId = params.selectionId,
                        cacherId = params.cacherId
                    )
                )
                logDebug("onRewardedAdRevenue $adInfo")
                notifyListener { it.onRewardedAdRevenue(adInfo) }
            }

            // Only a log line is written here, using the text as it stands. No telemetry is
            // emitted and the listener is not called.
            override fun onInitialized(adUnits: AdUnit2) {
                logInfo("[internal] onOfflineAdClicked $adUnits")
            }

            // As above, this only writes an info log. The app listener is never told of this
            // event.
            override fun onAdExpired(adInfo: AdInfo) {
                logInfo("[internal] onAdWillShow adInfo=$adInfo")
            }
        }
}
