/*
 * Exposes a banner ad to the app by joining a selector controller, which picks and loads content,
 * with an AdContainer that shows that content in a HostView. load records telemetry, pushes the
 * activity, size and custom parameters into the selector, and starts selection on appScope. show
 * hands the host view and the show callback to the container. Both callbacks record telemetry
 * events and forward results to the app listener on the main dispatcher. The constructor links the
 * container to the selector and ties the container's auto-refresh to the selector's cached-content
 * signal.
 */
package app.ads

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.annotation.RestrictTo
import androidx.annotation.UiThread
import app.banner.AdUnit2
import adbanner.BannerAd2
import app.cacher.extractFloorPrice
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.errors.SdkError
import app.logging.itemLogger
import app.logtags.LogTags
import app.telemetry.LifecycleTelemetry
import app.telemetry.TelemetryEvents
import ads.callback.AdCallbackParams
import ads.callback.AdEventCallback
import ads.callback.AdResultListener
import com.elvelin.inventory.api.ads.AdSize
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.BannerAdListener
import com.elvelin.sirius.api.BannerAdSize
import mediation.errors.ErrorMapper
import adbanner.AdContainer
import app.views.HostView

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class BannerAdUnit2(
    val adUnit: AdUnit2,
    private val selectorController: BannerAdSelectorController,
    private val displayController: AdContainer,
    appContext: Context,
    private val appScope: CoroutineScope,
    private val mainDispatcher: CoroutineDispatcher,
    private val lifecycleTelemetry: LifecycleTelemetry,
) : BannerAd2 {
    /**
     * Read when each notification runs on the main dispatcher, not when the event arrives, so a
     * listener set or cleared in between is the one that counts.
     */
    override var listener: BannerAdListener? = null

    override var adSize: BannerAdSize = BannerAdSize.Standard
        set(value) {
            field = value
            // Only the view is resized here; the selector gets the new size on the next load call.
            hostView.setSize(toInventorySize(value))
        }

    /**
     * Passes widths and max heights through unchanged, e.g. AnchoredAdaptive(320) becomes
     * AdSize.AnchoredAdaptive(320).
     */
    private fun toInventorySize(size: BannerAdSize): AdSize = when (size) {
        BannerAdSize.Standard -> AdSize.Standard
        is BannerAdSize.AnchoredAdaptive -> AdSize.AnchoredAdaptive(size.widthDp)
        is BannerAdSize.InlineAdaptive -> AdSize.InlineAdaptive(size.widthDp, size.maxHeightDp)
    }

    // View the banner is shown in; its size follows adSize.
    private val hostView =
        HostView(appContext).apply {
            // This works because adSize is declared earlier and already holds Standard; moving
            // hostView above adSize would read adSize before it is set.
            setSize(toInventorySize(adSize))
        }

    override val adView: View = hostView

    override var customParameters: Map<String, Any>? = null

    /**
     * Receives the outcome of a selection started by load; telemetry is recorded on the calling
     * thread before the listener is notified asynchronously.
     */
    private val loadCallback =
        object : AdResultListener {
            override fun onSuccess(
                adInfo: AdInfo,
                params: AdCallbackParams,
            ) {
                lifecycleTelemetry.record(
                    TelemetryEvents.event(
                        type = "api-ad-loaded",
                        adUnit = adUnit,
                        adInfo = adInfo,
                        success = true,
                        cacherId = params.cacherId,
                        selectionId = params.selectionId,
                    ),
                )
                logDebug("onBannerAdLoaded adInfo=$adInfo")
                notifyListener { it.onBannerAdLoaded(adInfo) }
            }

            override fun onError(error: SdkError) {
                lifecycleTelemetry.record(
                    TelemetryEvents.event(
                        type = "api-ad-load-failed",
                        adUnit = adUnit,
                        error = ErrorMapper.toLoadTelemetryError(error),
                    ),
                )
                // Telemetry and the listener get different mappings of the same SdkError: the
                // telemetry form first, then the public load error.
                val error = ErrorMapper.toLoadError(error)
                logDebug("onBannerAdLoadFailed error=$error")
                notifyListener { it.onBannerAdLoadFailed(error) }
            }
        }

    /**
     * Handed to the container by show. Started, clicked, rewarded and show-failed events record
     * telemetry and notify the listener. Expanded and collapsed only record telemetry. Dismissed,
     * closed and load-failed only log a warning.
     */
    private val showCallback =
        object : AdEventCallback {
            override fun onAdStarted(
                info: AdInfo,
                params: AdCallbackParams,
            ) {
                // Without an impression value, nothing is recorded and the listener gets no
                // revenue call; only an error is logged.
                if (info.adImpressionValue == null) {
                    logError("onBannerAdRevenue adImpressionValue is null!")
                } else {
                    lifecycleTelemetry.record(
                        TelemetryEvents.event(
                            type = "api-ad-revenue",
                            adUnit = adUnit,
                            adInfo = info,
                            success = true,
                            cacherId = params.cacherId,
                            selectionId = params.selectionId,
                        ),
                    )
                    logDebug("onBannerAdRevenue adInfo=$info")
                    notifyListener { it.onBannerAdRevenue(info) }
                }
            }

            override fun onAdClicked(
                info: AdInfo,
                params: AdCallbackParams,
            ) {
                lifecycleTelemetry.record(
                    TelemetryEvents.event(
                        type = "api-ad-clicked",
                        adUnit = adUnit,
                        adInfo = info,
                        cacherId = params.cacherId,
                        selectionId = params.selectionId,
                    ),
                )
                logDebug("onAdClicked adInfo=$info")
                notifyListener { it.onBannerAdClicked(info) }
            }

            override fun onAdDismissed(
                info: AdInfo,
                params: AdCallbackParams,
            ) {
                logWarn("[internal] onAdDismissed adInfo=$info")
            }

            override fun onAdClosed(info: AdInfo) {
                logWarn("onAdWillShow adInfo=$info")
            }

            override fun onAdRewarded(
                info: AdInfo,
                params: AdCallbackParams,
            ) {
                lifecycleTelemetry.record(
                    TelemetryEvents.event(
                        type = "api-ad-shown-callback",
                        adUnit = adUnit,
                        adInfo = info,
                        success = true,
                        cacherId = params.cacherId,
                        selectionId = params.selectionId,
                    ),
                )
                logDebug("onBannerAdShown adInfo=$info")
                notifyListener { it.onBannerAdShown(info) }
            }

            // adInfo may be null here, and it is passed as is to both telemetry and the listener.
            override fun onAdShowFailed(
                adInfo: AdInfo?,
                error: SdkError,
                params: AdCallbackParams,
            ) {
                lifecycleTelemetry.record(
                    TelemetryEvents.event(
                        type = "api-ad-show-failed",
                        adUnit = adUnit,
                        adInfo = adInfo,
                        error = ErrorMapper.toShowTelemetryError(error),
                        success = false,
                        cacherId = params.cacherId,
                        selectionId = params.selectionId,
                    ),
                )
                val error = ErrorMapper.toShowError(error)
                logDebug("onBannerAdShowFailed adInfo=$adInfo error=$error")
                notifyListener { it.onBannerAdShowFailed(adInfo, error) }
            }

            override fun onAdLoadFailed(adUnits: AdUnit2) {
                logWarn("onOfflineAdClicked)")
            }

            override fun onAdExpanded(
                info: AdInfo,
                params: AdCallbackParams,
            ) {
                lifecycleTelemetry.record(
                    TelemetryEvents.event(
                        type = "api-ad-expanded",
                        adUnit = adUnit,
                        adInfo = info,
                        cacherId = params.cacherId,
                        selectionId = params.selectionId,
                    ),
                )
            }

            override fun onAdCollapsed(
                info: AdInfo,
                params: AdCallbackParams,
            ) {
                lifecycleTelemetry.record(
                    TelemetryEvents.event(
                        type = "api-ad-collapsed",
                        adUnit = adUnit,
                        adInfo = info,
                        cacherId = params.cacherId,
                        selectionId = params.selectionId,
                    ),
                )
            }
        }

    init {
        // Links the container to the selector in init, so the link is in place before any show
        // call.
        displayController.setCallback(selectorController)

        // Forward the selector's state changes to the display's auto-refresh.
        selectorController.setStorageChangeListener { hasCachedContent ->
            onSelectionChanged(hasCachedContent)
        }
    }

    private fun onSelectionChanged(hasCachedContent: Boolean) {
        // Auto-refresh is on only while the selector reports cached content, and off when it
        // reports none.
        displayController.setAutoRefresh(hasCachedContent)
    }

    @UiThread
    override fun load(activity: Activity) {
        val floorPrice = extractFloorPrice(customParameters)
        lifecycleTelemetry.record(
            TelemetryEvents.event(
                type = "api-ad-load",
                adUnit = adUnit,
                floorPrice = floorPrice?.toDouble(),
            ),
        )
        logDebug("load()")
        // The activity, size and parameters must be on the selector before selection starts, which
        // is why they are set ahead of the launch.
        selectorController.setActivity(activity)
        selectorController.setSelectionState(toInventorySize(adSize))
        // toMap copies the map, so later edits to customParameters reach the selector only on the
        // next load.
        selectorController.customParameters = customParameters?.toMap()
        // Launched without a dispatcher argument, so it runs on appScope's own context. load
        // returns before selection finishes, and the result comes through loadCallback.
        appScope.launch {
            selectorController.startSelectionWhenStarted(activity, loadCallback)
        }
    }

    @UiThread
    override fun show(activity: Activity) {
        logDebug("show()")
        selectorController.setActivity(activity)
        // Uses this class's hostView and showCallback, so telemetry and listener calls for this
        // show come from this class.
        displayController.load(hostView, activity, showCallback)
    }

    /**
     * Unlike show, the caller supplies the view and callback, so none of this class's telemetry or
     * listener calls fire for that display.
     */
    override fun showInternal(
        hostView: HostView,
        activity: Activity,
        o7AdsShowCallback: AdEventCallback,
    ) {
        logDebug("[internal] show()")
        selectorController.setActivity(activity)
        displayController.load(hostView, activity, o7AdsShowCallback)
    }

    /**
     * Calls startSelection directly and suspends the caller. It records no telemetry and does not
     * set the activity, size or parameters on the selector, so it relies on whatever the selector
     * already holds.
     */
    override suspend fun loadInternal(
        activity: Activity,
        o7AdsLoadCallback: AdResultListener,
    ) {
        selectorController.startSelection(activity, o7AdsLoadCallback)
    }

    /**
     * Delegates to the container only; the selector and the listener are left as they are.
     */
    override fun hide() {
        displayController.hide()
    }

    private fun logDebug(message: String) {
        val tag = app.logging.componentLogger(app.logtags.LogTags.debugLog, "api")
        tag.debug("[BannerApi] $adUnit $message")
    }

    private fun logWarn(message: String) {
        itemLogger(LogTags.debugLog, "api").warn("[BannerApi] $adUnit $message")
    }

    private fun logError(message: String) {
        app.logging.componentLogger(app.logtags.LogTags.debugLog, "api").error("[BannerApi] $adUnit $message")
    }

    /**
     * Whatever thread the callback runs on, listener calls are posted to mainDispatcher on
     * appScope; if appScope is already cancelled, the block does not run.
     */
    private fun notifyListener(block: (BannerAdListener) -> Unit) {
        appScope.launch(mainDispatcher) {
            listener?.let { block(it) }
        }
    }
}
