/*
 * Wraps one MREC ad unit for the public API. Load requests go to the selector controller, show
 * requests go to the display controller, and outcomes return through two internal listener
 * objects. Those listeners emit lifecycle telemetry, log, and forward selected events to the app's
 * MrecAdListener on the main dispatcher. The best-loaded-ad members delegate to a relay built on
 * the selector controller. The init block links the display controller to the selector controller
 * when the unit is constructed.
 */
package ads.mrec2

import android.app.Activity
import android.content.Context
import ad.selection.AdLoader
import ads.cache2.getFloorPrice
import ads.mediation.AdUnit2
import ads.mediation.MrecAdWrapper
import ads.mrec.MrecAdDisplayController
import ads.util.toLoadError
import ads.util.toLoadReason
import ads.util.toShowError
import ads.util.toShowReason
import ads.util.BestLoadedAdRelay
import app.ads.AdCallbackParams
import app.ads.AdLoadListener
import app.ads.AdStateListener
import app.errors.SdkError
import app.logging.collectionLogger
import app.logging.inventoryLogger
import com.elvelin.inventory.api.adsize.A11MrecSize
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.BestLoadedAdListener
import com.elvelin.sirius.api.MrecAdListener
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import lifecycle2.LifecycleEventFactory
import lifecycle2.LifecycleEventSink
import timber.log.Timber
import ui.banner.BannerAdContainer

class MrecAdUnit(
    val adUnit: AdUnit2,
    private val selectorController: AdLoader,
    private val displayController: MrecAdDisplayController,
    appContext: Context,
    private val appScope: CoroutineScope,
    private val mainDispatcher: CoroutineDispatcher,
    private val lifecycleTelemetry: LifecycleEventSink,
) : MrecAdWrapper {
    override var listener: MrecAdListener? = null
    override var customParameters: Map<String, Any>? = null

    /**
     * The relay holds both the best-loaded listener and the current ad info. The property getter
     * and setter below only delegate to it.
     */
    private val bestLoadedAdTracker = BestLoadedAdRelay(appScope, mainDispatcher, selectorController)
    override var bestLoadedAdListener: BestLoadedAdListener?
        get() = bestLoadedAdTracker.getListener()
        set(value) {
            bestLoadedAdTracker.setListener(value)
        }

    override val bestLoadedAd
        get() = bestLoadedAdTracker.getAdInfo()

    /**
     * Created once with the fixed MREC size. show() renders into this container, and view exposes
     * it.
     */
    private val adView = BannerAdContainer(appContext).apply {
        setAdSize(A11MrecSize)
    }
    override val view
        get() = adView

    /**
     * Passed by load(). It turns load outcomes into telemetry events and public listener calls,
     * converting SdkError into the API load error type.
     */
    private val loadCallback = object : AdLoadListener {
        override fun onAdLoaded(adInfo: AdInfo, params: AdCallbackParams) {
            lifecycleTelemetry.emit(
                LifecycleEventFactory.createEvent("api-ad-loaded", adUnit, adInfo, isImportant = true, selectionId = params.selectionId, cacherId = params.cacherId),
            )
            logDebug("onMrecAdLoaded $adInfo")
            notifyListener { it.onMrecAdLoaded(adInfo) }
        }

        override fun onError(error: SdkError) {
            lifecycleTelemetry.emit(
                LifecycleEventFactory.createEvent("api-ad-load-failed", adUnit, reason = error.toLoadReason()),
            )
            val apiError = error.toLoadError()
            logDebug("onMrecAdLoadFailed $apiError")
            notifyListener { it.onMrecAdLoadFailed(apiError) }
        }
    }

    /**
     * Passed by show(). Some events are reported to telemetry under names other than the method's,
     * and not every event reaches the public listener.
     */
    private val showCallback = object : AdStateListener {
        override fun onAdShown(adInfo: AdInfo, params: AdCallbackParams) {
            lifecycleTelemetry.emit(
                LifecycleEventFactory.createEvent("api-ad-shown-callback", adUnit, adInfo, isImportant = true, selectionId = params.selectionId, cacherId = params.cacherId),
            )
            logDebug("onMrecAdShown $adInfo")
            notifyListener { it.onMrecAdShown(adInfo) }
        }

        override fun onAdShowFailed(info: AdInfo?, error: SdkError, params: AdCallbackParams) {
            lifecycleTelemetry.emit(
                LifecycleEventFactory.createEvent(
                    "api-ad-show-failed",
                    adUnit,
                    info,
                    error.toShowReason(),
                    isImportant = true,
                    selectionId = params.selectionId,
                    cacherId = params.cacherId,
                ),
            )
            val apiError = error.toShowError()
            logDebug("onMrecAdShowFailed adInfo=${info} error=${apiError}")
            notifyListener { it.onMrecAdShowFailed(info, apiError) }
        }

        override fun onAdClicked(adInfo: AdInfo, params: AdCallbackParams) {
            lifecycleTelemetry.emit(
                LifecycleEventFactory.createEvent("api-ad-clicked", adUnit, adInfo, selectionId = params.selectionId, cacherId = params.cacherId),
            )
            logDebug("onMrecAdClicked $adInfo")
            notifyListener { it.onMrecAdClicked(adInfo) }
        }

        // Emits telemetry under "api-ad-expanded" only; the public listener is not called.
        override fun onAdDismissed(adInfo: AdInfo, params: AdCallbackParams) {
            lifecycleTelemetry.emit(
                LifecycleEventFactory.createEvent("api-ad-expanded", adUnit, adInfo, selectionId = params.selectionId, cacherId = params.cacherId),
            )
        }

        // Only logs; no telemetry or public callback.
        override fun onInitialized(adUnits: AdUnit2) {
            logInfo("onOfflineAdClicked")
        }

        override fun onAdDestroyed(adInfo: AdInfo, params: AdCallbackParams) {
            // Revenue is reported only when the ad carries an impression value. Otherwise an error
            // is logged, and neither telemetry nor the listener is notified.
            if (adInfo.adImpressionValue == null) {
                logError("onMrecAdRevenue adImpressionValue is null!")
            } else {
                lifecycleTelemetry.emit(
                    LifecycleEventFactory.createEvent("api-ad-revenue", adUnit, adInfo, isImportant = true, selectionId = params.selectionId, cacherId = params.cacherId),
                )
                logDebug("onMrecAdRevenue $adInfo")
                notifyListener { it.onMrecAdRevenue(adInfo) }
            }
        }

        override fun onAdExpired(adInfo: AdInfo) {
            logInfo("[internal] onAdWillShow $adInfo")
        }

        // Emits telemetry under "api-ad-collapsed" only; the public listener is not called.
        override fun onAdReward(adInfo: AdInfo, params: AdCallbackParams) {
            lifecycleTelemetry.emit(
                LifecycleEventFactory.createEvent("api-ad-collapsed", adUnit, adInfo, selectionId = params.selectionId, cacherId = params.cacherId),
            )
        }

        // Hidden events produce no telemetry, log or callback.
        override fun onAdHidden(adInfo: AdInfo, params: AdCallbackParams) {}

        // Only logs, under a message that names a different event.
        override fun onAdLoadFailed(adInfo: AdInfo, params: AdCallbackParams) {
            logInfo("[internal] onAdDismissed adInfo=${adInfo}")
        }
    }

    /**
     * Runs at construction, so the display controller has its result callback before the first
     * show.
     */
    init {
        this.displayController.setResultCallback(this.selectorController)
    }

    override fun load(activity: Activity) {
        // The floor price is read from the custom parameters and converted to Double. If none is
        // found, the event carries null.
        lifecycleTelemetry.emit(
            LifecycleEventFactory.createEvent("api-ad-load", adUnit, floorPrice = customParameters.getFloorPrice()?.toDouble()),
        )
        logDebug("load()")

        // The activity and a copy of the custom parameters are set before loading, so later
        // changes to customParameters do not affect this load.
        this.selectorController.setActivity(activity)
        this.selectorController.setCustomParameters(customParameters?.toMap())
        // loadAd is suspending, so it runs in appScope and load() returns at once. Outcomes arrive
        // through loadCallback.
        this.appScope.launch { this@MrecAdUnit.selectorController.loadAd(activity, this@MrecAdUnit.loadCallback) }
    }

    /**
     * Suspends until the selector's loadAd returns and reports to the caller's listener instead of
     * loadCallback. It still emits the same "api-ad-load" event.
     */
    override suspend fun loadMrecAd(activity: Activity, o7AdsLoadCallback: AdLoadListener) {
        lifecycleTelemetry.emit(
            LifecycleEventFactory.createEvent("api-ad-load", adUnit, floorPrice = customParameters.getFloorPrice()?.toDouble()),
        )
        logInfo("[internal] load()")

        this.selectorController.setActivity(activity)
        this.selectorController.setCustomParameters(customParameters?.toMap())
        this.selectorController.loadAd(activity, o7AdsLoadCallback)
    }

    /**
     * Unlike show(), this renders into the caller's container and reports to the caller's
     * listener, bypassing showCallback.
     */
    override fun showMrecAd(hostView: BannerAdContainer, activity: Activity, o7AdsShowCallback: AdStateListener) {
        logInfo("[internal] show()")

        this.selectorController.setActivity(activity)
        this.displayController.show(activity, hostView, o7AdsShowCallback)
    }

    /**
     * Shows into this unit's own adView, with showCallback translating events for the public
     * listener.
     */
    override fun show(activity: Activity) {
        logDebug("show()")

        this.selectorController.setActivity(activity)
        this.displayController.show(activity, adView, this.showCallback)
    }

    // Delivers the callback to the current listener on the main dispatcher
    private fun notifyListener(block: (MrecAdListener) -> Unit) {
        this.appScope.launch(this.mainDispatcher) {
            // The listener is read when the coroutine runs, not when the event fires. If it is
            // cleared in between, the event is dropped.
            this@MrecAdUnit.listener?.let { block(it) }
        }
    }

    /**
     * Debug and error messages go to the collection logger and info messages to the inventory
     * logger. All are prefixed with the API tag and the ad unit.
     */
    private fun logDebug(message: String) {
        Timber.collectionLogger("api").debug("[MRecApi] $adUnit $message")
    }

    private fun logInfo(message: String) {
        Timber.inventoryLogger("api").info("[MRecApi] $adUnit $message")
    }

    private fun logError(message: String) {
        Timber.collectionLogger("api").error("[MRecApi] $adUnit $message")
    }
}
