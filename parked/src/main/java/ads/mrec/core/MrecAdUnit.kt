/*
 * Public MREC ad unit that connects an SDK-created host view, a selector controller and a display
 * controller. It turns their internal callbacks into telemetry events and MrecAdListener calls.
 * load and loadAdSuspend record an "api-ad-load" event, give the selector the activity and start
 * selection. show and showInHost hand a host view and a callback to the display controller.
 * Listener calls are posted to mainDispatcher on appScope, and the listener is read only when each
 * post runs.
 */
package ads.mrec.core

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.annotation.RestrictTo
import androidx.annotation.UiThread
import com.elvelin.inventory.api.ads.MrecSize
import com.elvelin.inventory.navidad.ad.view.AdViewController
import ads.callback.AdCallbackParams
import ads.callback.AdEventCallback
import ads.callback.AdResultListener
import com.elvelin.inventory.navidad.ads.selection.AdSelectorController
import com.elvelin.inventory.navidad.app.cacher.extractFloorPrice
import app.errors.SdkError
import com.elvelin.inventory.navidad.app.logging.componentLogger
import com.elvelin.inventory.navidad.app.logging.itemLogger
import com.elvelin.inventory.navidad.telemetry.LifecycleTelemetry
import com.elvelin.inventory.navidad.telemetry.TelemetryEvents
import mediation.errors.ErrorMapper
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import com.elvelin.inventory.navidad.ads.unit.AdUnit2
import com.elvelin.inventory.navidad.ads.unit.AdUnitApi
import com.elvelin.inventory.navidad.ads.host.HostView
import com.elvelin.inventory.navidad.logging.LogTags
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.MrecAdListener
import kotlinx.coroutines.launch

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class MrecAdUnit(val adUnit: AdUnit2,
                 private val selectorController: AdSelectorController,
                 private val displayController: AdViewController,
                 appContext: Context,
                 private val appScope: CoroutineScope,
                 private val mainDispatcher: CoroutineDispatcher,
                 private val lifecycleTelemetry: LifecycleTelemetry
) : AdUnitApi {

    /**
     * This property provides access to the AdView created by the SDK.
     */
    override val view: View

    /**
     * A null listener makes every notification a no-op. Setting it after an event fires but before
     * the posted coroutine runs still delivers that event.
     */
    override var listener: MrecAdListener? = null

    /**
     * Created once in init and used by show(); showInHost receives a different host view instead.
     */
    private val hostView: HostView


    /**
     * Read at load time to extract a floor price for telemetry. load also passes the selector a
     * mutable copy, so later edits to this map do not reach a selection already started.
     */
    override var customParameters: Map<String, Any>? = null


    init {

        hostView = HostView(appContext)
        // The MREC size is set before the view is exposed, so callers always see a sized host
        // view.
        hostView.setAdSize(MrecSize)
        view = hostView

        // Bind the display controller to the selector
        displayController.bindSelector(selectorController)
    }


    /**
     * Results go to the caller's listener instead of loadCallback, so MrecAdListener gets no load
     * callbacks from this path. customParameters is not copied to the selector here.
     */
    override suspend fun loadAdSuspend(
        activity: Activity,
        o7AdsLoadCallback: AdResultListener
    ) {

        lifecycleTelemetry.track(
            TelemetryEvents.createEvent(
                "api-ad-load", adUnit,
                adImpressionValue = extractFloorPrice(customParameters)?.toDouble()
            )
        )

        logInfo("[internal] load()")
        selectorController.setActivity(activity)
        selectorController.startSelectionWhenStarted(activity, o7AdsLoadCallback)
    }

    @UiThread
    override fun load(activity: Activity) {
        lifecycleTelemetry.track(
            TelemetryEvents.createEvent(
                "api-ad-load", adUnit,
                adImpressionValue = extractFloorPrice(customParameters)?.toDouble()
            )
        )

        logDebug("load()")
        selectorController.setActivity(activity)
        selectorController.customParameters = customParameters?.toMutableMap()
        // Launching on appScope lets this UI-thread call return at once. The outcome arrives later
        // through loadCallback.
        appScope.launch {
            selectorController.startSelectionWhenStarted(activity, loadCallback)
        }
    }

    /**
     * Uses the caller's host view and callback, so showCallback, its telemetry and the listener
     * are bypassed.
     */
    override fun showInHost(
        hostView: HostView,
        activity: Activity,
        o7AdsShowCallback: AdEventCallback
    ) {
        logInfo("[internal] show()")
        selectorController.setActivity(activity)
        displayController.showAd(activity, hostView, o7AdsShowCallback)
    }


    @UiThread
    override fun show(activity: Activity) {
        logDebug("show()")
        selectorController.setActivity(activity)
        // Shows in the unit's own hostView, the same object exposed as view, and routes events
        // through showCallback.
        displayController.showAd(activity, hostView, showCallback)
    }


    /**
     * Callback invoked when an Ad has loaded or failed to load
     */
    private val loadCallback = object : AdResultListener {

        // Records selection and cacher ids from params so that this event can be joined with the
        // selection's other telemetry.
        override fun onSuccess(adInfo: AdInfo, params: AdCallbackParams) {
            lifecycleTelemetry.track(
                TelemetryEvents.createEvent(
                    "api-ad-loaded", adUnit,
                    adInfo,
                    success = true,
                    selectionId = params.selectionId, cacherId = params.cacherId
                )
            )
            logDebug("onMrecAdLoaded $adInfo")
            notifyListener { listener: MrecAdListener -> listener.onMrecAdLoaded(adInfo) }
        }

        // The raw SdkError is mapped twice: to a code for telemetry, and to a load error for the
        // listener. The local val shadows the parameter from that point on.
        override fun onError(error: SdkError) {
            lifecycleTelemetry.track(
                TelemetryEvents.createEvent(
                    "api-ad-load-failed", adUnit,
                    errorCode = ErrorMapper.toErrorCode(error)
                )
            )
            val error = ErrorMapper.toLoadError(error)
            logDebug("onMrecAdLoadFailed $error")
            notifyListener { listener : MrecAdListener -> listener.onMrecAdLoadFailed(error) }
        }
    }


    /**
     * Turns display events into telemetry and listener calls. Some events are only logged or only
     * tracked and never reach the listener.
     */
    private val showCallback = object : AdEventCallback {

        override fun onAdShown(adInfo: AdInfo, params: AdCallbackParams) {
            logInfo("[internal] onAdDismissed adInfo=$adInfo")
        }

        override fun onAdClicked(adInfo: AdInfo, params: AdCallbackParams) {
            lifecycleTelemetry.track(
                TelemetryEvents.createEvent(
                    "api-ad-clicked", adUnit, adInfo,
                    selectionId = params.selectionId, cacherId = params.cacherId
                )
            )
            logDebug("onMrecAdClicked $adInfo")
            notifyListener { listener: MrecAdListener -> listener.onMrecAdClicked(adInfo) }
        }

        // Tracks "api-ad-shown-callback" and notifies the listener's onMrecAdShown.
        override fun onAdRewarded(adInfo: AdInfo, params: AdCallbackParams) {
            lifecycleTelemetry.track(
                TelemetryEvents.createEvent(
                    "api-ad-shown-callback", adUnit, adInfo,
                    success = true
                    , selectionId = params.selectionId, cacherId = params.cacherId
                )
            )
            logDebug("onMrecAdShown $adInfo")
            notifyListener { listener : MrecAdListener -> listener.onMrecAdShown(adInfo)  }
        }

        @UiThread
        override fun onAdImpression(adInfo: AdInfo?, params: AdCallbackParams?) {
            // Defers to the interface's default behaviour and adds no telemetry or listener call.
            super.onAdImpression(adInfo, params)
        }

        override fun onAdClosed(adInfo: AdInfo) {
            logInfo("[internal] onAdWillShow $adInfo")
        }

        override fun onAdExpired(adInfo: AdInfo, params: AdCallbackParams) {
            lifecycleTelemetry.track(
                TelemetryEvents.createEvent(
                    "api-ad-collapsed", adUnit, adInfo, selectionId = params.selectionId,
                    cacherId = params.cacherId
                )
            )
        }

        override fun onAdHidden(adInfo: AdInfo, params: AdCallbackParams) {
            lifecycleTelemetry.track(
                TelemetryEvents.createEvent(
                    "api-ad-expanded", adUnit, adInfo, selectionId = params.selectionId,
                    cacherId = params.cacherId
                )
            )
        }

        // adInfo may be null here, and it is passed as is to both telemetry and the listener.
        override fun onAdShowFailed(adInfo: AdInfo?, error: SdkError, params: AdCallbackParams) {
            lifecycleTelemetry.track(
                TelemetryEvents.createEvent(
                    "api-ad-show-failed", adUnit, adInfo,
                    errorCode = ErrorMapper.toAdErrorCode(error),
                    success = false
                    , selectionId = params.selectionId, cacherId = params.cacherId
                )
            )
            val errorSirius = ErrorMapper.toShowError(error)
            logDebug("onMrecAdShowFailed adInfo=$adInfo error=$errorSirius")
            notifyListener { listener : MrecAdListener -> listener.onMrecAdShowFailed(adInfo, errorSirius) }
        }

        override fun onAdLoadFailed(adUnits: AdUnit2) {
            logInfo("onOfflineAdClicked")
        }

        override fun onAdRevenue(adInfo: AdInfo, params: AdCallbackParams) {

            // Without an impression value, only a warning is logged: no revenue event is tracked
            // and the listener is not told.
            if( adInfo.adImpressionValue == null) {
                logWarning("onMrecAdRevenue adImpressionValue is null!")
            } else {
                lifecycleTelemetry.track(
                    TelemetryEvents.createEvent(
                        "api-ad-revenue", adUnit, adInfo,
                        success = true,
                        selectionId = params.selectionId, cacherId = params.cacherId
                    )
                )
                logDebug("onMrecAdRevenue $adInfo")
                notifyListener { listener: MrecAdListener -> listener.onMrecAdRevenue(adInfo) }
            }
        }

    }

    /**
     * Posting to mainDispatcher means listener methods run there whatever thread raised the event.
     * Reading the property into a local inside the coroutine lets it be smart-cast and checked
     * once.
     */
    private fun notifyListener(block: (MrecAdListener) -> Unit) {
        appScope.launch(mainDispatcher) {
            val handler : MrecAdListener? = this@MrecAdUnit.listener
            if (handler != null) {
                block(handler)
            }
        }
    }

    /**
     * Info messages go through componentLogger, while debug and warning use itemLogger. All three
     * prefix the text with "[MRecApi]" and the ad unit.
     */
    private fun logInfo(s : String)  {
        componentLogger(LogTags.sdk, "api").info(
            "[MRecApi] $adUnit $s"
        )
    }

    /**
     * Same prefix as logInfo, at debug level.
     */
    private fun logDebug(s : String)  {
        itemLogger(LogTags.sdk, "api").debug(
            "[MRecApi] $adUnit $s"
        )
    }

    /**
     * Same prefix, at warning level; used when revenue arrives without an impression value.
     */
    private fun logWarning(s : String)  {
        itemLogger(LogTags.sdk, "api").warning(
            "[MRecApi] $adUnit $s"
        )
    }

}
