/*
 * Exposes a public interstitial API on top of an ad loader and a full-page display controller.
 * Load and show requests first give the activity to the loader, then start loading or display.
 * Results come back through two internal listener objects. Each emits a lifecycle telemetry event,
 * writes a log line and forwards a converted callback to the public listener on the main
 * dispatcher. The suspending load and the two-argument show hand the caller's own callbacks
 * straight to the loader or display controller, so this class reports none of their results.
 */
package app.ads.interstitial

import android.app.Activity
import app.ads.AdCallbackParams
import app.ads.AdLoadListener
import app.ads.AdStateListener
import app.errors.SdkError
import app.logging.collectionLogger
import app.logging.inventoryLogger
import ad.display.FullpageDisplayListener
import ad.selection.AdLoader
import ads.cache2.getFloorPrice
import ads.mediation.AdUnit2
import ads.mediation.InterstitialAdWrapper
import ads.util.toLoadError
import ads.util.toLoadReason
import ads.util.toShowError
import ads.util.toShowReason
import ads.util.BestLoadedAdRelay
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.BestLoadedAdListener
import com.elvelin.sirius.api.InterstitialAdListener
import timber.log.Timber
import lifecycle2.LifecycleEventFactory
import lifecycle2.LifecycleEventSink
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class InterstitialAdUnit(
    val adUnit: AdUnit2,
    private val selectorController: AdLoader,
    private val displayController: FullpageDisplayListener,
    private val appScope: CoroutineScope,
    private val mainDispatcher: CoroutineDispatcher,
    private val lifecycleTelemetry: LifecycleEventSink,
) : InterstitialAdWrapper {

    /**
     * The relay is built from the same scope, dispatcher and loader; bestLoadedAd and
     * bestLoadedAdListener both delegate to it, so this class holds no copy of either.
     */
    private val bestLoadedAdHandler =
        BestLoadedAdRelay(appScope, mainDispatcher, selectorController)

    init {
        // Runs at construction, so the display controller can already report results to the loader
        // before the first show call.
        displayController.setResultCallback(this.selectorController)
    }

    /**
     * Receives results only for load(); loadInterstitialAd passes its caller's listener to the
     * loader instead.
     */
    private val loadCallback = object : AdLoadListener {
        override fun onError(error: SdkError) {
            lifecycleTelemetry.emit(
                LifecycleEventFactory.createEvent(
                    eventId = "api-ad-load-failed",
                    adUnit = adUnit,
                    reason = error.toLoadReason(),
                )
            )
            // The telemetry above takes a reason from the same SdkError; the public listener gets
            // a separate public load error converted from it.
            val loadError = error.toLoadError()
            logDebug("onInterstitialAdLoadFailed error=$loadError")
            notifyListener { it.onInterstitialAdLoadFailed(loadError) }
        }

        override fun onAdLoaded(adInfo: AdInfo, params: AdCallbackParams) {
            lifecycleTelemetry.emit(
                LifecycleEventFactory.createEvent(
                    eventId = "api-ad-loaded",
                    adUnit = adUnit,
                    adInfo = adInfo,
                    isImportant = true,
                    selectionId = params.selectionId,
                    cacherId = params.cacherId,
                )
            )
            logDebug("onInterstitialAdLoaded adInfo=$adInfo")
            notifyListener { it.onInterstitialAdLoaded(adInfo) }
        }
    }

    /**
     * Passed to the display controller only by show(); most events emit telemetry carrying the
     * selection and cacher ids from params before notifying the public listener.
     */
    private val showCallback = object : AdStateListener {
        override fun onAdHidden(adInfo: AdInfo, params: AdCallbackParams) {
            lifecycleTelemetry.emit(
                LifecycleEventFactory.createEvent(
                    eventId = "api-ad-closed",
                    adUnit = adUnit,
                    adInfo = adInfo,
                    selectionId = params.selectionId,
                    cacherId = params.cacherId,
                )
            )
            logDebug("onInterstitialAdClosed adInfo=$adInfo")
            notifyListener { it.onInterstitialAdClosed(adInfo) }
        }

        // Only logged as a warning, with no telemetry and no public callback.
        override fun onAdExpired(adInfo: AdInfo) {
            logWarn("[internal] onAdWillShow adInfo=$adInfo")
        }

        override fun onAdClicked(adInfo: AdInfo, params: AdCallbackParams) {
            lifecycleTelemetry.emit(
                LifecycleEventFactory.createEvent(
                    eventId = "api-ad-clicked",
                    adUnit = adUnit,
                    adInfo = adInfo,
                    selectionId = params.selectionId,
                    cacherId = params.cacherId,
                )
            )
            logDebug("onInterstitialAdClicked $adInfo")
            notifyListener { it.onInterstitialAdClicked(adInfo) }
        }

        override fun onAdDestroyed(adInfo: AdInfo, params: AdCallbackParams) {
            // A revenue report needs an impression value; when it is null the event is logged as
            // an error and neither telemetry nor the revenue callback is sent.
            if (adInfo.adImpressionValue == null) {
                logError("onInterstitialAdRevenue adImpressionValue is null!")
                return
            }
            lifecycleTelemetry.emit(
                LifecycleEventFactory.createEvent(
                    eventId = "api-ad-revenue",
                    adUnit = adUnit,
                    adInfo = adInfo,
                    isImportant = true,
                    selectionId = params.selectionId,
                    cacherId = params.cacherId,
                )
            )
            logDebug("onInterstitialAdRevenue $adInfo")
            notifyListener { it.onInterstitialAdRevenue(adInfo) }
        }

        // Logged only; the public listener is not told.
        override fun onInitialized(adUnits: AdUnit2) {
            logWarn("[internal] onOfflineAdClicked $adUnits")
        }

        override fun onAdShown(adInfo: AdInfo, params: AdCallbackParams) {
            lifecycleTelemetry.emit(
                LifecycleEventFactory.createEvent(
                    eventId = "api-ad-shown-callback",
                    adUnit = adUnit,
                    adInfo = adInfo,
                    isImportant = true,
                    selectionId = params.selectionId,
                    cacherId = params.cacherId,
                )
            )
            logDebug("onInterstitialAdShown adInfo=$adInfo")
            notifyListener { it.onInterstitialAdShown(adInfo) }
        }

        // adInfo may be null, and it is passed on as null to both the telemetry event and the
        // public callback.
        override fun onAdShowFailed(adInfo: AdInfo?, error: SdkError, params: AdCallbackParams) {
            lifecycleTelemetry.emit(
                LifecycleEventFactory.createEvent(
                    eventId = "api-ad-show-failed",
                    adUnit = adUnit,
                    adInfo = adInfo,
                    reason = error.toShowReason(),
                    isImportant = true,
                    selectionId = params.selectionId,
                    cacherId = params.cacherId,
                )
            )
            val showError = error.toShowError()
            logDebug("onInterstitialAdShowFailed adInfo=$adInfo, error=$showError")
            notifyListener { it.onInterstitialAdShowFailed(adInfo, showError) }
        }
    }

    override var bestLoadedAdListener: BestLoadedAdListener?
        get() = bestLoadedAdHandler.getListener()
        set(value) {
            bestLoadedAdHandler.setListener(value)
        }

    /**
     * Read when a queued notification runs, not when it is queued, so replacing or clearing the
     * listener also affects callbacks already in flight.
     */
    override var listener: InterstitialAdListener? = null

    /**
     * Each line is prefixed with the ad unit so output from several units can be told apart;
     * warnings go to the inventory logger, debug and error lines to the collection logger.
     */
    private fun logDebug(message: String) {
        Timber.collectionLogger("api")
            .debug("[InterstitialApi] $adUnit $message")
    }

    private fun logWarn(message: String) {
        Timber.inventoryLogger("api")
            .warn("[InterstitialApi] $adUnit $message")
    }

    private fun logError(message: String) {
        Timber.collectionLogger("api")
            .error("[InterstitialApi] $adUnit $message")
    }

    /**
     * Read at the start of each load to derive the floor price, and handed to the loader as a
     * toMap copy, so later edits to this map do not reach a load already started.
     */
    override var customParameters: Map<String, Any>? = null

    // Delivers the callback to the current listener on the main dispatcher.
    private fun notifyListener(block: (InterstitialAdListener) -> Unit) {
        // Every callback is delivered asynchronously, even when the event arrived on the main
        // thread; if appScope is cancelled, queued callbacks never reach the listener.
        appScope.launch(mainDispatcher) {
            listener?.let(block)
        }
    }

    override val bestLoadedAd: AdInfo?
        get() = bestLoadedAdHandler.getAdInfo()

    override fun show(activity: Activity) {
        logDebug("show()")
        // The loader gets the activity before display starts, so the display controller's results
        // are reported for the current activity.
        selectorController.setActivity(activity)
        displayController.show2(activity, showCallback)
    }

    override fun showInterstitialAd(
        activity: Activity,
        o7AdsShowCallback: AdStateListener
    ) {
        // Same order as show(), but results go only to the caller's listener, so this class sends
        // no telemetry or public callbacks for them.
        logWarn("[internal] show()")
        selectorController.setActivity(activity)
        displayController.show2(activity, o7AdsShowCallback)
    }

    override suspend fun loadInterstitialAd(
        activity: Activity,
        o7AdsLoadCallback: AdLoadListener
    ) {
        // Called on a possibly null map; when it yields no floor price, the event's floorPrice is
        // null, otherwise it is converted to Double.
        val floorPrice = customParameters.getFloorPrice()
        lifecycleTelemetry.emit(
            LifecycleEventFactory.createEvent(
                eventId = "api-ad-load",
                adUnit = adUnit,
                floorPrice = floorPrice?.toDouble(),
            )
        )
        logWarn("[internal] load()")
        selectorController.setActivity(activity)
        // The parameters are set before loadAd so that this load uses them.
        selectorController.setCustomParameters(customParameters?.toMap())
        selectorController.loadAd(activity, o7AdsLoadCallback)
    }

    override fun load(activity: Activity) {
        // Same telemetry and loader setup as loadInterstitialAd, so both load paths report the
        // same "api-ad-load" event.
        val floorPrice = customParameters.getFloorPrice()
        lifecycleTelemetry.emit(
            LifecycleEventFactory.createEvent(
                eventId = "api-ad-load",
                adUnit = adUnit,
                floorPrice = floorPrice?.toDouble(),
            )
        )
        logDebug("load()")
        selectorController.setActivity(activity)
        selectorController.setCustomParameters(customParameters?.toMap())
        // loadAd suspends, so load() starts it on appScope's own dispatcher, not mainDispatcher,
        // and returns at once; results arrive later through loadCallback.
        appScope.launch {
            selectorController.loadAd(activity, loadCallback)
        }
    }
}
