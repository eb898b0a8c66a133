package ads.banner2

import android.app.Activity
import android.content.Context
import android.view.View
import ads.banner.BannerDisplayController
import ads.cache2.getFloorPrice
import ads.mediation.AdUnit2
import ads.mediation.MediationBannerAd
import ads.util.BestLoadedAdRelay
import ads.util.toLoadError
import ads.util.toLoadReason
import ads.util.toShowError
import ads.util.toShowReason
import app.ads.AdCallbackParams
import app.ads.AdLoadListener
import app.ads.AdStateListener
import app.errors.SdkError
import app.logging.collectionLogger
import app.logging.inventoryLogger
import com.elvelin.inventory.api.adsize.AdSize
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.BannerAdListener
import com.elvelin.sirius.api.BannerAdSize
import com.elvelin.sirius.api.BannerAnchor
import com.elvelin.sirius.api.BestLoadedAdListener
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import lifecycle2.LifecycleEventFactory
import lifecycle2.LifecycleEventSink
import timber.log.Timber
import ui.banner.BannerAdContainer
import kotlin.math.abs

/**
 * Public Banner ad API entrypoint.
 *
 * Responsibilities:
 * - exposes a stable [adView] ([BannerAdContainer]) for app UI integration,
 * - forwards lifecycle commands [load], [show], and [hide] to ad selection/display controllers,
 * - maps internal load/show callbacks to public [BannerAdListener] on the main dispatcher.
 *
 * Main internal dependencies:
 * - [selectorController] ([BannerAdSelectorController]) selects candidates and loads ads.
 * - [displayController] ([BannerDisplayController]) renders the selected ad into [adView].
 */
public class BannerAdUnit internal constructor(
    public val adUnit: AdUnit2,
    private val selectorController: BannerAdSelectorController,
    private val displayController: BannerDisplayController,
    appContext: Context,
    private val appScope: CoroutineScope,
    private val mainDispatcher: CoroutineDispatcher,
    private val lifecycleTelemetry: LifecycleEventSink,
) : MediationBannerAd {

    override var listener: BannerAdListener? = null

    override var customParameters: Map<String, Any>? = null

    override var adSize: BannerAdSize = BannerAdSize.Standard
        set(value) {
            field = value
            // Without a pinned width, an adaptive size reaches the container with a null width.
            // The measured width is resolved only when a load starts or the container resizes.
            hostView.setAdSize(value.toSelectorSize())
        }

    override var anchor: BannerAnchor = BannerAnchor.NONE
        set(value) {
            field = value
            hostView.safeAreaAnchor = value
        }
    override val bestLoadedAd: AdInfo?
        get() = bestLoadedAdController.getAdInfo()

    override var bestLoadedAdListener: BestLoadedAdListener?
        get() = bestLoadedAdController.getListener()
        set(value) {
            bestLoadedAdController.setListener(value)
        }

    /**
     * The initial adSize value doesn't pass through its setter, so the container gets its first
     * size here. Later assignments go through the setter.
     */
    private val hostView = BannerAdContainer(appContext).apply {
        setAdSize(adSize.toSelectorSize())
    }
    /**
     * Same object as hostView, so the view handed to the app never changes.
     */
    override val adView: View = hostView
    private val bestLoadedAdController = BestLoadedAdRelay(
        appScope = appScope,
        mainDispatcher = mainDispatcher,
        selectorController = selectorController,
    )

    init {
        // Wire the display controller to the selector; the selector's result toggles auto-load
        // on the display controller.
        displayController.setResultCallback(selectorController)
        // The selector's result decides whether the display controller keeps loading by itself.
        selectorController.setResultListener { shouldAutoLoad ->
            displayController.setAutoLoadEnabled(shouldAutoLoad)
        }
        // Track every host resize so we can reload an *existing* ad that was
        // sized for one width (e.g. fallback, or a pre-rotation width) once the
        // container actually changes size and settles.
        hostView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            onWidthChanged()
        }
    }

    /** Content width of [hostView] after padding is subtracted. */
    private fun getContentWidth(): Int =
        hostView.width - hostView.paddingLeft - hostView.paddingRight

    /**
     * Last measured content width (px), **including 0** when the size was resolved with the
     * container-width fallback — a later real measurement still changes the value and triggers a
     * re-load. `-1` = not yet resolved/measured. See [onWidthChanged].
     */
    private var lastMeasuredWidth = -1

    /** One-shot listener that starts the first load once [hostView] has a real size. */
    private var layoutChangeListener: View.OnLayoutChangeListener? = null

    /**
     * Resolves a concrete width-dependent size from [hostView]'s measured width and feeds it to the
     * selector, then starts the ad selection. Runs once the first measurement arrives, or via the
     * container-width fallback when the container never gets a real size.
     */
    private fun startSelectionNow(activity: Activity) {
        // Record the width the load is actually sized for (may be the 0 fallback) - this is what
        // makes a later real measurement (e.g. finished rotating to portrait) count as a change.
        lastMeasuredWidth = getContentWidth().coerceAtLeast(0)
        // Width in dp: for example, 1080 px of content at density 2.625 gives 411 dp. It is null
        // when unmeasured, so a fallback request carries no width unless one is pinned.
        selectorController.updateStrategy(adSize.toSelectorSize(resolvedWidthDp = getMeasuredWidthDp()))
        // Selection runs in appScope, so this returns before any load callback fires.
        appScope.launch { selectorController.loadAd(activity, loadCallback) }
    }

    /** `true` when this size is width-dependent and so must wait for a real [hostView] measurement. */
    private fun BannerAdSize.needsMeasuredWidth(): Boolean = when (this) {
        is BannerAdSize.AnchoredAdaptive -> widthDp == null
        is BannerAdSize.InlineAdaptive -> widthDp == null
        // Never waits for a measurement.
        BannerAdSize.Standard -> false
    }

    /**
     * Maps this public size to the selector's [AdSize], using [resolvedWidthDp] when no width is
     * pinned.
     */
    private fun BannerAdSize.toSelectorSize(resolvedWidthDp: Int? = null): AdSize = when (this) {
        is BannerAdSize.AnchoredAdaptive -> AdSize.AnchoredAdaptive(widthDp ?: resolvedWidthDp)
        is BannerAdSize.InlineAdaptive -> AdSize.InlineAdaptive(widthDp ?: resolvedWidthDp, maxHeightDp)
        BannerAdSize.Standard -> AdSize.Standard
    }

    /**
     * Last measured content width (dp) as an `Int`, or `null` when [hostView] has no real width yet
     * (not measured / not attached).
     */
    private fun getMeasuredWidthDp(): Int? =
        getContentWidth().takeIf { it > 0 }?.let { px ->
            (px / hostView.resources.displayMetrics.density).toInt()
        }

    /**
     * Called whenever [hostView] is (re)laid out. When the size is width-dependent and the content
     * width changed to a real, settled value, the ad in [displayController] was sized for a stale
     * width - so complete the current ad ([BannerDisplayController.completeCurrentAd]).
     */
    private fun onWidthChanged() {
        // Standard sizes and pinned widths don't depend on the container, so resizes never reload
        // them.
        if (!adSize.needsMeasuredWidth()) return
        val current = getContentWidth()
        // Skip layouts without a real width, or ones before the first load.
        if (current <= 0 || lastMeasuredWidth == -1) return
        // 0 marks a load sized with the fallback, because startSelectionNow clamps the width to at
        // least 0. The first real width only updates the strategy and leaves the displayed ad in
        // place.
        if (lastMeasuredWidth == 0) {
            // The load ran before the container was ever measured, so it was sized via the
            // container-width fallback. This is the *first real* measurement - update the tracked
            // width (so later genuine resizes are detected vs. a real value) but don't reload a
            // brief fallback; just start using the real slot size for future requests.
            logDebug("adView measured ${current}px after a fallback-width load - updating selection size")
            // Later resizes are compared against this real width instead of the 0 placeholder.
            lastMeasuredWidth = current
            selectorController.updateStrategy(adSize.toSelectorSize(resolvedWidthDp = getMeasuredWidthDp()))
            return
        }
        // Filters jitter: a change from 360 to 400 px (40 px) keeps the current ad, while 360 to
        // 720 px (360 px) reloads it. The threshold is in px, so it covers fewer dp on denser
        // screens.
        if (abs(current - lastMeasuredWidth) < RESIZE_RELOAD_DELTA_PX) return
        logDebug("adView width changed ${lastMeasuredWidth}px -> ${current}px - completing current ad")
        // Updated before the reload, so layout passes during the reload compare against the new
        // width.
        lastMeasuredWidth = current
        // Re-resolve the width-dependent size for the new container width so the next load
        // requests a size for the new width instead of the stale one.
        selectorController.updateStrategy(adSize.toSelectorSize(resolvedWidthDp = getMeasuredWidthDp()))
        // The strategy is updated first, so the request that follows the completed ad asks for the
        // new width.
        displayController.completeCurrentAd()
    }

    private fun logDebug(msg: String) = Timber.collectionLogger("api").debug("[BannerApi] $adUnit $msg")

    private fun logInfo(msg: String) = Timber.inventoryLogger("api").info("[BannerApi] $adUnit $msg")

    private fun logError(msg: String) = Timber.collectionLogger("api").error("[BannerApi] $adUnit $msg")

    private val loadCallback = object : AdLoadListener {
        override fun onAdLoaded(adInfo: AdInfo, params: AdCallbackParams) {
            // Telemetry is emitted on the calling thread, before the hop to the main dispatcher
            // for the listener.
            lifecycleTelemetry.emit(
                LifecycleEventFactory.createEvent(
                    eventId = "api-ad-loaded",
                    adUnit = adUnit,
                    adInfo = adInfo,
                    isImportant = true,
                    selectionId = params.selectionId,
                    cacherId = params.cacherId,
                ))
            logDebug("onBannerAdLoaded adInfo=$adInfo")
            notifyListener { onBannerAdLoaded(adInfo) }
        }

        override fun onError(error: SdkError) {
            lifecycleTelemetry.emit(
                LifecycleEventFactory.createEvent(
                    eventId = "api-ad-load-failed",
                    adUnit = adUnit,
                    reason = error.toLoadReason(),
                )
            )
            val publicError = error.toLoadError()
            logDebug("onBannerAdLoadFailed error=$publicError")
            notifyListener { onBannerAdLoadFailed(publicError) }
        }
    }

    private val showCallback = object : AdStateListener {
        override fun onAdShown(
            adInfo: AdInfo,
            params: AdCallbackParams
        ) {
            lifecycleTelemetry.emit(
                LifecycleEventFactory.createEvent(
                    eventId = "api-ad-shown-callback",
                    adUnit = adUnit,
                    adInfo = adInfo,
                    isImportant = true,
                    selectionId = params.selectionId,
                    cacherId = params.cacherId,
                ))
            logDebug("onBannerAdShown adInfo=$adInfo")
            notifyListener { onBannerAdShown(adInfo) }
        }

        override fun onAdExpired(adInfo: AdInfo) {
            logInfo("onAdWillShow adInfo=$adInfo")
        }

        override fun onAdReward(adInfo: AdInfo, params: AdCallbackParams) {
            lifecycleTelemetry.emit(
                LifecycleEventFactory.createEvent(
                    eventId = "api-ad-collapsed",
                    adUnit = adUnit,
                    adInfo = adInfo,
                    selectionId = params.selectionId,
                    cacherId = params.cacherId,
                ))
        }

        override fun onAdDestroyed(adInfo: AdInfo, params: AdCallbackParams) {
            // Without an impression value, neither telemetry nor the public listener hears about
            // this event; it is only logged.
            if (adInfo.adImpressionValue == null) {
                logError("onBannerAdRevenue adImpressionValue is null!")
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
                ))
            logDebug("onBannerAdRevenue adInfo=$adInfo")
            notifyListener { onBannerAdRevenue(adInfo) }
        }

        override fun onInitialized(adUnits: AdUnit2) {
            logInfo("onOfflineAdClicked)")
        }

        override fun onAdClicked(adInfo: AdInfo, params: AdCallbackParams) {
            lifecycleTelemetry.emit(
                LifecycleEventFactory.createEvent(
                    eventId = "api-ad-clicked",
                    adUnit = adUnit,
                    adInfo = adInfo,
                    selectionId = params.selectionId,
                    cacherId = params.cacherId,
                ))
            logDebug("onAdClicked adInfo=$adInfo")
            notifyListener { onBannerAdClicked(adInfo) }
        }

        override fun onAdDismissed(adInfo: AdInfo, params: AdCallbackParams) {
            lifecycleTelemetry.emit(
                LifecycleEventFactory.createEvent(
                    eventId = "api-ad-expanded",
                    adUnit = adUnit,
                    adInfo = adInfo,
                    selectionId = params.selectionId,
                    cacherId = params.cacherId,
                ))
        }

        override fun onAdShowFailed(info: AdInfo?, error: SdkError, params: AdCallbackParams) {
            lifecycleTelemetry.emit(
                LifecycleEventFactory.createEvent(
                    eventId = "api-ad-show-failed",
                    adUnit = adUnit,
                    adInfo = info,
                    reason = error.toShowReason(),
                    isImportant = true,
                    selectionId = params.selectionId,
                    cacherId = params.cacherId,
                ))
            val publicError = error.toShowError()
            logDebug("onBannerAdShowFailed adInfo=$info error=$publicError")
            notifyListener {
                onBannerAdShowFailed(info, publicError)
            }
        }

        override fun onAdHidden(adInfo: AdInfo, params: AdCallbackParams) {}

        override fun onAdLoadFailed(adInfo: AdInfo, params: AdCallbackParams) {
            logInfo("[internal] onAdDismissed adInfo=$adInfo")
        }
    }

    /**
     * Starts ad load for the configured unit/size and selection strategy.
     *
     * Load/show callbacks are forwarded to the configured [BannerAdListener] on the main dispatcher.
     * When [adSize] is width-dependent (anchored or inline adaptive without a pinned
     * width) and the container has no measured width yet, the load is deferred until the
     * container is sized (see [loadWhenMeasured]); a fixed width or a non-adaptive size loads
     * immediately.
     */
    override fun load(activity: Activity) {
        // Read before the telemetry event so the event carries it; a null result leaves the field
        // null.
        val floorPrice = customParameters.getFloorPrice()
        lifecycleTelemetry.emit(
            LifecycleEventFactory.createEvent(
            eventId = "api-ad-load",
            adUnit = adUnit,
            floorPrice = floorPrice?.toDouble(),
        ))
        logDebug("load()")
        // Set before a possibly deferred start, so the selector already holds this activity when
        // selection begins from a layout pass or the fallback.
        selectorController.setActivity(activity)
        // Make custom params available to the selection algorithm even across the deferred-measure
        // path below.
        selectorController.setCustomParameters(customParameters?.toMap())
        loadWhenMeasured(activity)
    }

    /**
     * Starts the first load, but for width-dependent sizes holds off until [hostView] has a real
     * measured width so the request carries a size for that width. If no layout pass arrives within
     * [MEASURE_RETRY_DELAY_MS], loads with the container-width fallback instead.
     */
    private fun loadWhenMeasured(activity: Activity) {
        // Drops a listener left pending by an earlier load(), so at most one deferred selection
        // can start. That load's delayed fallback then fails its identity check.
        layoutChangeListener?.let {
            hostView.removeOnLayoutChangeListener(it)
            layoutChangeListener = null
        }
        // Waits only for width-dependent sizes in an attached, unmeasured container. A detached
        // view gets no layout pass, so it loads at once, and a width of 0 then resolves to a null
        // dp width.
        if (!adSize.needsMeasuredWidth() || !hostView.isAttachedToWindow || getContentWidth() > 0) {
            startSelectionNow(activity)
            return
        }
        logDebug("load() deferred until adView is measured")
        val listener = object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View, left: Int, top: Int, right: Int, bottom: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int,
            ) {
                // One-shot: removed on the first layout pass, even when it no longer owns the
                // pending load.
                hostView.removeOnLayoutChangeListener(this)
                // Identity check: a later load() or the fallback timer may already have replaced
                // or cleared this listener, and then this layout pass must not start a second
                // selection.
                if (layoutChangeListener === this) {
                    layoutChangeListener = null
                    startSelectionNow(activity)
                }
            }
        }
        layoutChangeListener = listener
        hostView.addOnLayoutChangeListener(listener)
        // Safety net: if no layout pass has arrived after a brief delay, load with the
        // container-width fallback rather than never loading at all.
        hostView.postDelayed({ retryLoadWithFallback(listener, activity) }, MEASURE_RETRY_DELAY_MS)
    }

    /** Fallback load when no layout change has arrived for the one-shot [listener] after the retry delay. */
    private fun retryLoadWithFallback(listener: View.OnLayoutChangeListener, activity: Activity) {
        // Acts only if this listener is still pending. If a layout pass already started selection,
        // or a newer load() replaced it, the delayed callback does nothing.
        if (layoutChangeListener === listener) {
            hostView.removeOnLayoutChangeListener(listener)
            layoutChangeListener = null
            logDebug("adView never got laid out - loading with fallback width")
            startSelectionNow(activity)
        }
    }

    /**
     * Displays/prepares an ad into the internal [adView] host.
     *
     * Use this when you want the API wrapper to own rendering into its content view.
     */
    override fun show(activity: Activity) {
        logDebug("show()")
        selectorController.setActivity(activity)
        // Renders into this unit's own container and routes show events through showCallback to
        // the public listener.
        displayController.show(hostView, activity, showCallback)
    }

    /**
     * Displays/prepares an ad into a caller-owned [hostView].
     *
     * The caller is responsible for attaching and lifecycle-managing [hostView].
     */
    override fun showBannerAd(
        hostView: BannerAdContainer,
        activity: Activity,
        adShowCallback: AdStateListener
    ) {
        logDebug("[internal] show()")
        selectorController.setActivity(activity)
        // Show events go only to adShowCallback, so the public listener and this unit's show
        // telemetry are not involved on this path.
        displayController.show(hostView, activity, adShowCallback)
    }

    /**
     * Forwards a load request to the selector with the caller's load callback.
     */
    override suspend fun loadBannerAd(activity: Activity, adLoadCallback: AdLoadListener) {
        // Uses the caller's callback, so loadCallback's telemetry and the public listener are
        // bypassed.
        selectorController.setCustomParameters(customParameters?.toMap())
        selectorController.loadAd(activity, adLoadCallback)
    }

    /** Hides currently presented banner content, if present. */
    override fun hide() {
        displayController.hide()
    }

    private fun notifyListener(block: BannerAdListener.() -> Unit) {
        // The listener is read when the block runs on the main dispatcher, not when the event
        // arrives. A null listener at that point drops the event.
        appScope.launch(mainDispatcher) {
            listener?.block()
        }
    }

    private companion object {
        /** Delay before the container-width fallback load kicks in when [hostView] stays unmeasured. */
        const val MEASURE_RETRY_DELAY_MS = 500L

        /**
         * Minimum change in container width (px) that triggers a reload of a width-dependent ad.
         * Filters out small jitter so we don't reload on every layout pass.
         */
        const val RESIZE_RELOAD_DELTA_PX = 64
    }
}
