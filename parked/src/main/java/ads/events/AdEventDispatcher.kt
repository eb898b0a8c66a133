/*
 * Turns an ad adapter's lifecycle callbacks into lifecycle telemetry events, dispatched through
 * the AppService, and forwards most of them to one of two registered listeners. The load-side
 * listener is read and cleared under a ReentrantLock; the show-side listener is read and written
 * without it. Boolean flags stop most handlers from firing more than once per cycle. onAdClosed
 * clears every flag, and cleanup also drops both listeners. A shown callback that arrives before a
 * show listener exists is held and replayed once the listener is installed. Several handlers push
 * the current flags into the adapter's settings through updateState before their once-only check.
 */
package ads.events

import androidx.annotation.RestrictTo
import androidx.annotation.UiThread
import ads.adapter.AdAdapter
import ads.adapter.AdAdapterListener
import ads.adapter.AdCallbackDispatcherParams
import ads.adapter.AdapterEventListener
import ads.adapter.BaseAdAdapter
import ads.error.AdAdapterLoadError
import ads.error.AdAdapterShowError
import ads.error.AdRequestError
import ads.error.AdShowError
import ads.format.SiriusLogs
import ads.info.AdInfoLoader
import ads.model.AdFormat
import ads.selection.AdRequestContext
import norbedex.AdapterFilter
import app.errors.SdkError
import app.errors.ShowErrorCode
import app.service2.AppService
import com.elvelin.inventory.navidad.core.common.NorbeDex
import com.elvelin.sirius.api.AdInfo
import java.math.BigDecimal
import java.util.concurrent.locks.ReentrantLock

/**
 * Every telemetry event goes through appServices.lifecycleTelemetry. The annotation limits use to
 * the library group.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class AdEventDispatcher(private val appServices: AppService) :
    AdEventListener {

    /**
     * Load-side listener. onAdResponseReceived sets it without the lock; onAdClicked and
     * onAdShowFailed read it under the lock, and cleanup clears it under the lock.
     */
    private var loadCallback: AdAdapterListener? = null
    /**
     * Show-side listener, set by onAdDataReceived and cleared by cleanup. trackAdShown
     * dereferences it with !!, so both of its callers check or supply a non-null listener first.
     */
    private var showCallback: AdapterEventListener? = null

    /**
     * Once-per-cycle guards. clicked is set by onAdLoadStarted, loaded by onAdRequestMetadata,
     * onAdRequestResult and onAdExpired, and loadFailed by three failure handlers. shown,
     * showFailed, dismissed, rewarded and shownForCallback each belong to a single handler.
     * Because guards are shared, the first handler to set one blocks the others until onAdClosed
     * runs.
     */
    private var clicked = false
    private var loaded = false
    private var loadFailed = false
    private var shown = false
    private var showFailed = false
    private var dismissed = false
    private var rewarded = false
    private var shownForCallback = false

    private var expanded = false
    private var collapsed = false
    private var ready = false
    private var rewardPending = false
    /**
     * Adapter whose shown callback arrived in onAdStarted with no show listener. onAdDataReceived
     * consumes it, and onAdClosed drops it.
     */
    private var bufferedAdapter: BaseAdAdapter? = null
    /**
     * Guards loadCallback only; showCallback and the flags are accessed outside it.
     */
    private val lock = ReentrantLock()

    init {
        // Runs the full reset, so a new instance starts in the same state as one that was just
        // closed.
        onAdClosed()
    }

    /**
     * Called from onAdLoadFailed. It logs the adapter id and, while holding the lock, one debug
     * line; it reads neither error nor adapterFilter.
     */
    private fun notifyLoadFailed(
        adAdapter: BaseAdAdapter,
        error: AdRequestError?,
        adapterFilter: AdapterFilter?
    ) {
        SiriusLogs.logger.debug("AdAdapter = ${adAdapter.adUnitId}")

        lock.lock()
        try {
            SiriusLogs.logger.debug("adAdapterLoadCallback = null")
        } finally {
            lock.unlock()
        }
    }

    /**
     * Returns true only when the filter reason is "no-connection" and the selection is not from
     * the first provider. Both callers then dispatch nothing.
     */
    private fun handleNoConnection(
        adapterFilterReason: String?,
        statusBuilder: AdRequestContext,
        adAdapter: AdAdapter,
    ): Boolean {
        // Any other reason, including null, skips the whole block and returns false.
        if ("no-connection" == adapterFilterReason) {
            val adResponse = statusBuilder.selection()

            // Skip if not first provider
            if (adResponse.isNotFirstProvider()) {
                SiriusLogs.logger.debug("Not firing filtered event for [no-connection] for other than first provider")
                // True tells onAdAuctionResult and onAdBidAccepted to return without an event.
                return true
            }

            // Reload with a new request context built from the original one
            val modifiedResponse = adResponse.copy(
                hasConnection = false,
            )

            // The rebuilt context keeps requestId, placement, adUnit, extras and width. Only the
            // selection differs: its copy carries hasConnection = false.
            val modifiedStatusBuilder = AdRequestContext(
                statusBuilder.requestId(),
                modifiedResponse,
                statusBuilder.placement(),
                statusBuilder.adUnit(),
                extras = statusBuilder.extras(),
                width = statusBuilder.width(),
            )
            // After issuing the reload, the method still returns false, so the caller goes on to
            // dispatch its filtered event for the first provider.
            adAdapter.loadAd2(modifiedStatusBuilder)
        }
        return false
    }

    /**
     * Picks the event name from the fail reason. A reason equal to NO_FILL's reason gives
     * "adp-ad-load-nofill"; any other reason, or null, gives "adp-ad-load-failed".
     */
    private fun adLoadFailEvent(failReason: String?): String =
        if (failReason == AdAdapterLoadError.NO_FILL.reason) "adp-ad-load-nofill" else "adp-ad-load-failed"

    /**
     * Same rule as adLoadFailEvent, but for the rtb-loader event names.
     */
    private fun rtbLoadFailEvent(failReason: String?): String =
        if (failReason == AdAdapterLoadError.NO_FILL.reason) "adp-rtb-loader-nofill" else "adp-rtb-loader-load-failed"

    /**
     * Maps each adapter show error onto the SDK's show error code. The when has no else branch, so
     * a new AdAdapterShowError value must be added here.
     */
    private fun toAdError(showError: AdShowError): SdkError {
        val errorCode: ShowErrorCode = when (showError.adAdapterShowErrors) {
            AdAdapterShowError.AD_NOT_READY -> ShowErrorCode.AD_NOT_READY
            AdAdapterShowError.AD_EXPIRED -> ShowErrorCode.AD_EXPIRED
            AdAdapterShowError.AD_INCOMPLETE -> ShowErrorCode.AD_INCOMPLETE
            AdAdapterShowError.OTHER -> ShowErrorCode.UNKNOWN
        }
        // The message prefers the adapter's errorMessage and falls back to the error's reason when
        // that is null.
        return SdkError(
            code = errorCode,
            message = showError.errorMessage ?: showError.adAdapterShowErrors.reason,
        )
    }

    /**
     * Sends the shown-callback event, tells the show listener the adapter was cleaned, then loads
     * ad info and delivers it as an impression. Callers: onAdStarted (listener present) and
     * onAdDataReceived (replay).
     */
    private fun trackAdShown(adAdapter: BaseAdAdapter) {
        // duration_ms is the current time minus resolveDurationMillis of this context, and null
        // when the adapter has no context.
        val adRequestContext = adAdapter.requestContext

        // Dispatch "adp-ad-shown-callback" status event
        appServices.lifecycleTelemetry.dispatch(
            LifecycleTelemetry.createEvent(
                error_type = "adp-ad-shown-callback",
                base = adAdapter,
                duration_ms = adRequestContext?.let { System.currentTimeMillis() - LifecycleTelemetry.resolveDurationMillis(it) },
            )
        )

        // A missing ad unit returns here, after the telemetry event but before the cleaned notice
        // and ad-info load.
        val adUnit = adAdapter.requestContext?.adUnit() ?: return
        val adUnitName = adAdapter.adUnitId
        SiriusLogs.logger.debug("[ad-info] Dispatching wait from ad-shown-callback callback $adUnit:$adUnitName")

        val cleaner = showCallback!!
        cleaner.onAdapterCleaned(adAdapter)
        // The action runs dispatchAdInfo, which re-reads showCallback at that moment. If cleanup
        // has cleared it meanwhile, no impression is delivered.
        AdInfoLoader.load(
            appServices,
            adAdapter,
            action = { dispatchAdInfo(adAdapter, it) }
        )
    }

    private fun dispatchAdInfo(adAdapter: BaseAdAdapter, adInfo: AdInfo) {
        val callback = showCallback
        callback?.onAdapterImpression(adAdapter, adInfo)
    }

    @UiThread
    override fun onAdLoadStarted(adAdapter: BaseAdAdapter) {
        SiriusLogs.logger.debug("AdAdapter = ${adAdapter.adUnitId}")
        // Writes the current flags with the fourth argument forced to true; that is the position
        // onAdDisplayed, onAdStarted and others fill with clicked.
        adAdapter.adapterSettings.updateState(loaded, shown, shownForCallback, true, dismissed)

        if (showCallback != null) {
            val adResponse = adAdapter.requestContext
            // The event is named "adp-ad-clicked". Its duration is clickedAt minus shownAt: shown
            // at 4000 and clicked at 6500 gives 2500.
            appServices.lifecycleTelemetry.dispatch(
                LifecycleTelemetry.createEvent(
                    error_type = "adp-ad-clicked",
                    base = adAdapter,
                    duration_ms = adResponse?.let { it.clickedAtMillis() - it.shownAtMillis() },
                )
            )

            // The listener receives onAdapterClosed here, not a click callback.
            showCallback?.onAdapterClosed(adAdapter)
        } else {
            SiriusLogs.logger.debug("adAdapterShowCallback = null")
        }

        // clicked is set whether or not a listener exists. With no guard, repeated calls dispatch
        // again.
        clicked = true
    }

    override fun onAdRequested(adAdapter: AdAdapter) {
        SiriusLogs.logger.debug("AdAdapter = ${adAdapter.adUnitId}")

        // Without a request context, neither telemetry nor any later step runs.
        val adRequestContext = adAdapter.requestContext
            ?: return

        // Dispatch "adp-rtb-loader-requested" status event
        appServices.lifecycleTelemetry.dispatch(
            LifecycleTelemetry.createEvent(
                error_type = "adp-rtb-loader-requested",
                base = adAdapter,
            )
        )
    }

    @UiThread
    override fun onAdDisplayed(adAdapter: BaseAdAdapter) {
        SiriusLogs.logger.debug("AdAdapter = ${adAdapter.adUnitId}")
        // Pushes the fifth flag as true before checking the guard, so repeated calls still update
        // the adapter's settings.
        adAdapter.adapterSettings.updateState(loaded, shown, shownForCallback, clicked, true)

        // Uses the dismissed flag as a once-only guard; only the first call dispatches and
        // notifies.
        if (dismissed) {
            SiriusLogs.logger.debug("Ad already dismissed, ignore others.")
            return
        }
        dismissed = true

        if (showCallback != null) {
            val adRequestContext = adAdapter.requestContext
            // Banner and MREC formats skip the "adp-ad-closed" event but still reach
            // onAdapterReady below. A null context also skips the event.
            if (adRequestContext != null && !(adRequestContext.adUnit().format() === AdFormat.BANNER || adRequestContext.adUnit().format() === AdFormat.MREC)) {
                // Duration is closedAt minus shownAt; for example, 9000 − 4000 = 5000 ms.
                val endTime = adRequestContext.closedAtMillis()
                appServices.lifecycleTelemetry.dispatch(
                    LifecycleTelemetry.createEvent(
                        error_type = "adp-ad-closed",
                        base = adAdapter,
                        duration_ms = endTime - adRequestContext.shownAtMillis(),
                    )
                )
            }

            showCallback?.onAdapterReady(adAdapter)
        } else {
            SiriusLogs.logger.debug("adAdapterShowCallback = null")
        }
    }

    override fun cleanup() {
        SiriusLogs.logger.debug("cleanup()")

        // Clears loadCallback and resets all flags under the lock. Holding the lock means
        // onAdClicked and onAdShowFailed see either the old listener or null.
        lock.lock()
        try {
            loadCallback = null
            onAdClosed()
        } finally {
            lock.unlock()
        }

        // Cleared after the lock is released, matching how showCallback is accessed elsewhere.
        showCallback = null
    }

    override fun onAdResponseReceived(adAdapterListener: AdAdapterListener?) {
        // Stored without the lock, unlike every read of this field.
        loadCallback = adAdapterListener
    }

    override fun onAdRequestFailed(adAdapter: AdAdapter, error: AdRequestError?) {
        SiriusLogs.logger.debug("AdAdapter = ${adAdapter.adUnitId}")

        val adRequestContext = adAdapter.requestContext
            ?: return

        // loadFailed is shared with onAdLoadFailed and onAdRequestFailedWithDetails, so whichever
        // runs first wins for this cycle.
        if (loadFailed) {
            SiriusLogs.logger.debug("Ad already hb load failed, ignore others.")
            return
        }
        loadFailed = true

        // Dispatch "adp-rtb-loader-*" status with proper error handling
        val failReason = error?.adAdapterLoadError?.reason
        val eventType = rtbLoadFailEvent(failReason)
        // error_code is null for no-fill and otherwise the raw reason. Duration is loadedAt minus
        // requestedAt: 1500 − 1200 = 300.
        appServices.lifecycleTelemetry.dispatch(
            LifecycleTelemetry.createEvent(
                error_type = eventType,
                base = adAdapter,
                duration_ms = adRequestContext.loadedAtMillis() - adRequestContext.requestedAtMillis(),
                error_code = if (failReason == AdAdapterLoadError.NO_FILL.reason) null else failReason,
                error_message = error?.errorMessage,
            )
        )
    }

    /**
     * Clears every flag and the buffered adapter. Listeners are left in place; cleanup removes
     * them.
     */
    override fun onAdClosed() {
        clicked = false
        loaded = false
        loadFailed = false
        shown = false
        showFailed = false
        dismissed = false
        rewarded = false
        shownForCallback = false
        expanded = false
        collapsed = false
        ready = false
        rewardPending = false
        bufferedAdapter = null
    }

    /**
     * The map argument is not read; only the adapter's context and the loaded guard matter.
     */
    override fun onAdRequestMetadata(adAdapter: AdAdapter, map: Map<String?, String?>?) {
        SiriusLogs.logger.debug("AdAdapter = ${adAdapter.adUnitId}")

        val adRequestContext = adAdapter.requestContext
            ?: return

        if (loaded) {
            SiriusLogs.logger.debug("Ad already loaded, ignore others.")
            return
        }
        // Setting loaded also makes isAdLoaded return true and blocks onAdRequestResult and
        // onAdExpired this cycle.
        loaded = true

        // Dispatch "adp-rtb-loader-loaded" status event
        appServices.lifecycleTelemetry.dispatch(
            LifecycleTelemetry.createEvent(
                error_type = "adp-rtb-loader-loaded",
                base = adAdapter,
                duration_ms = adRequestContext.loadedAtMillis() - adRequestContext.requestedAtMillis(),
                success = true,
                serverResponse = true,
            )
        )
    }

    override fun onAdClicked(adAdapter: BaseAdAdapter) {
        lock.lock()
        try {
            // Copied under the lock so cleanup cannot null it between the check and the call.
            val callback = loadCallback
            if (callback != null) {
                // The load listener receives onAdClosed from this click handler.
                callback.onAdClosed(adAdapter)
            } else {
                SiriusLogs.logger.debug("adAdapterLoadCallback = null")
            }
        } finally {
            lock.unlock()
        }
    }

    @UiThread
    override fun onAdLoadSucceeded(
        adAdapter: BaseAdAdapter,
        showError: AdShowError?,
        sdkError: SdkError?
    ) {
        SiriusLogs.logger.debug("AdAdapter = ${adAdapter.adUnitId}")

        // The showFailed guard makes the first call the only one that dispatches or notifies.
        if (showFailed) {
            SiriusLogs.logger.debug("Ad already show failed, ignore others.")
            return
        }
        showFailed = true

        if (showCallback != null) {
            // Dispatch "adp-ad-show-failed" status event
            val adRequestContext = adAdapter.requestContext
            // Duration is shownAt minus resolveDurationMillis of the context, or null with no
            // context. error_code is the adapter show error's reason.
            appServices.lifecycleTelemetry.dispatch(
                LifecycleTelemetry.createEvent(
                    error_type = "adp-ad-show-failed",
                    base = adAdapter,
                    duration_ms = adRequestContext?.let { it.shownAtMillis() - LifecycleTelemetry.resolveDurationMillis(it) },
                    success = false,
                    error_code = showError?.adAdapterShowErrors?.reason,
                    error_message = showError?.errorMessage,
                )
            )

            // Error precedence: the given SdkError first, then the mapped show error, then UNKNOWN
            // when both are null.
            val adError = sdkError
                ?: showError?.let { toAdError(it) }
                ?: SdkError(ShowErrorCode.UNKNOWN)
            showCallback?.onAdapterFailed(adAdapter, adError)
        } else {
            SiriusLogs.logger.debug("adAdapterShowCallback = null")
        }
    }

    /**
     * Reflects the shared loaded flag, which any of three handlers may set.
     */
    override fun isAdLoaded(): Boolean = loaded

    override fun onAdLoadFailed(adAdapter: BaseAdAdapter, error: AdRequestError?) {
        SiriusLogs.logger.debug("AdAdapter = ${adAdapter.adUnitId}")

        if (loadFailed) {
            SiriusLogs.logger.debug("Ad already load failed, ignore others.")
            return
        }
        // Shares loadFailed with the two request-failure handlers.
        loadFailed = true

        notifyLoadFailed(adAdapter, error, null)
    }

    @UiThread
    override fun onAdDismissed(adAdapter: BaseAdAdapter) {
        SiriusLogs.logger.debug("AdAdapter = ${adAdapter.adUnitId}")

        // The expanded timestamp is stored before dispatch; onAdImpressionRecorded later measures
        // elapsed time from it.
        val adRequestContext = adAdapter.requestContext
            ?: return

        // Set start_time for ad-expanded event
        adRequestContext.setExpandedAtMillis(System.currentTimeMillis())

        // Dispatch "adp-ad-expanded" status event
        appServices.lifecycleTelemetry.dispatch(
            LifecycleTelemetry.createEvent(
                error_type = "adp-ad-expanded",
                base = adAdapter,
            )
        )

        // The show listener gets onAdapterLoading here. There is no once-only guard, so every call
        // notifies again.
        showCallback?.onAdapterLoading(adAdapter)
    }

    override fun onAdShowFailed(adAdapter: BaseAdAdapter, error: AdRequestError) {
        lock.lock()
        try {
            // Forwards the adapter and error to the load listener as onAdLoaded, under the lock.
            // It does nothing if no listener is set.
            loadCallback?.onAdLoaded(adAdapter, error)
        } finally {
            lock.unlock()
        }
    }

    override fun onAdRequestResult(adAdapter: AdAdapter, dispatcherParams: AdCallbackDispatcherParams?) {
        SiriusLogs.logger.debug("AdAdapter = ${adAdapter.adUnitId}")

        val adRequestContext = adAdapter.requestContext
            ?: return

        // Shares the loaded guard with onAdRequestMetadata and onAdExpired.
        if (loaded) {
            SiriusLogs.logger.debug("Ad already loaded, ignore others.")
            return
        }
        loaded = true

        appServices.lifecycleTelemetry.dispatch(
            LifecycleTelemetry.createEvent(
                error_type = "adp-ad-loaded",
                base = adAdapter,
                duration_ms = adRequestContext.loadedAtMillis() - adRequestContext.requestedAtMillis(),
                success = true,
            )
        )
    }

    override fun onAdDataReceived(adapterEventListener: AdapterEventListener?) {
        // Replaces any earlier listener; passing null uninstalls it.
        showCallback = adapterEventListener

        // Fire ad-shown-callback if it was buffered before listener was installed
        val buffered = bufferedAdapter
        if (adapterEventListener != null && buffered != null) {
            // Cleared before trackAdShown so a buffered shown callback is replayed once.
            bufferedAdapter = null
            trackAdShown(buffered)
        }
    }

    override fun onAdExpired(adAdapter: BaseAdAdapter) {
        SiriusLogs.logger.debug("AdAdapter = ${adAdapter.adUnitId}")
        // Pushes loaded as true into the adapter settings even when the guard below returns early.
        adAdapter.adapterSettings.updateState(true, shown, shownForCallback, clicked, dismissed)
        if (loaded) {
            SiriusLogs.logger.debug("Ad already loaded, ignore others.")
            return
        }
        loaded = true

        // After setting loaded, only logs a debug line under the lock; the load listener is not
        // called.
        lock.lock()
        try {
            SiriusLogs.logger.debug("adAdapterLoadCallback = null")
        } finally {
            lock.unlock()
        }
    }

    @UiThread
    override fun onAdOpened(adAdapter: BaseAdAdapter) {
        SiriusLogs.logger.debug("AdAdapter = ${adAdapter.adUnitId}")

        // The rewarded flag limits the reward event to one per cycle.
        if (rewarded) {
            SiriusLogs.logger.debug("Ad already completed, ignore others.")
            return
        }
        rewarded = true

        // Dispatch "adp-reward-earned" status event (rewarded ads)
        val adRequestContext = adAdapter.requestContext
        // Duration is rewardedAt minus shownAt: 10000 − 4000 = 6000 ms.
        appServices.lifecycleTelemetry.dispatch(
            LifecycleTelemetry.createEvent(
                error_type = "adp-reward-earned",
                base = adAdapter,
                duration_ms = adRequestContext?.let { it.rewardedAtMillis() - it.shownAtMillis() },
            )
        )

        // The show listener is told onAdapterShown from this reward path.
        showCallback?.onAdapterShown(adAdapter)
    }

    @UiThread
    override fun onAdWaterfallStep(adAdapter: BaseAdAdapter, sequence: Int?) {
        SiriusLogs.logger.debug("AdAdapter = ${adAdapter.adUnitId}")
        // Second argument forced true before the guard, so settings record shown even on repeated
        // calls.
        adAdapter.adapterSettings.updateState(loaded, true, shownForCallback, clicked, dismissed)
        if (shown) {
            SiriusLogs.logger.debug("Ad already shown, ignore others.")
            return
        }
        shown = true

        if (showCallback != null) {
            // With no context, it returns after shown is already set, so later calls are also
            // ignored.
            val adRequestContext = adAdapter.requestContext
                ?: return
            appServices.lifecycleTelemetry.dispatch(
                LifecycleTelemetry.createEvent(
                    error_type = "adp-ad-show",
                    base = adAdapter,
                    duration_ms = adRequestContext.shownAtMillis() - LifecycleTelemetry.resolveDurationMillis(adRequestContext),
                    success = true,
                )
            )
        } else {
            SiriusLogs.logger.debug("adAdapterShowCallback = null")
        }
    }

    override fun onAdAuctionResult(adAdapter: AdAdapter, adapterFilter: AdapterFilter) {
        SiriusLogs.logger.debug("AdAdapter = ${adAdapter.adUnitId}")

        // A first provider with no connection triggers a reload inside handleNoConnection, and the
        // filtered event is still sent.
        val adRequestContext = adAdapter.requestContext
            ?: return

        // A [no-connection] filter from a provider other than the first fires no event.
        if (handleNoConnection(adapterFilter.reason, adRequestContext, adAdapter)) {
            return
        }

        // Dispatch "int-rtb-loader-request-filtered" status event
        appServices.lifecycleTelemetry.dispatch(
            LifecycleTelemetry.createEvent(
                error_type = "int-rtb-loader-request-filtered",
                base = adAdapter,
                filter_reason = adapterFilter.reason,
            )
        )
    }

    @UiThread
    override fun onAdImpressionRecorded(adAdapter: BaseAdAdapter) {
        SiriusLogs.logger.debug("AdAdapter = ${adAdapter.adUnitId}")

        // expandedAtMillis comes from onAdDismissed; a value of zero or less gives a null
        // duration. Expanded at 10000 and now 12500 gives 2500 ms.
        val adRequestContext = adAdapter.requestContext
            ?: return

        // Ignore start_time if it is not set
        val startTime = adRequestContext.expandedAtMillis().takeIf { it.toLong() > 0 }

        // Calculate elapsed time since start_time
        val elapsedMs = startTime?.let { System.currentTimeMillis() - it.toLong() }

        // Dispatch "adp-ad-collapsed" status event
        appServices.lifecycleTelemetry.dispatch(
            LifecycleTelemetry.createEvent(
                error_type = "adp-ad-collapsed",
                base = adAdapter,
                duration_ms = elapsedMs,
            )
        )

        // No guard here, so each call dispatches and notifies again.
        showCallback?.onAdapterStarted(adAdapter)
    }

    override fun trackAdRequested(
        adAdapter: AdAdapter,
        adapterResults: AdCallbackDispatcherParams?,
        params: Map<String?, Any?>?,
        maxAuctionFloor: BigDecimal?,
        maxRequestPrice: BigDecimal?,
    ) {
        SiriusLogs.logger.debug("AdAdapter = ${adAdapter.adUnitId}")

        val adRequestContext = adAdapter.requestContext
            ?: return

        adRequestContext.requestedAtMillis()
        // The auction floor wins when present: floor 1.5 with request price 2.0 reports 1.5. With
        // no floor, the request price is used, and with neither the value is null.
        val floorPrice = maxAuctionFloor ?: maxRequestPrice

        // Build context JSON from list and map parameters
        appServices.lifecycleTelemetry.dispatch(
            LifecycleTelemetry.createEvent(
                error_type = "adp-ad-requested",
                base = adAdapter,
                floor_price = floorPrice?.toDouble(),
                context = LifecycleTelemetry.buildContextJson(
                    keyList = adapterResults?.keys(),
                    valueList = adapterResults?.values(),
                    pairMap = params,
                ),
            )
        )
    }

    @UiThread
    override fun onAdStarted(adAdapter: BaseAdAdapter) {
        SiriusLogs.logger.debug("AdAdapter = ${adAdapter.adUnitId}")
        // Third argument forced true, the position other handlers fill with shownForCallback.
        adAdapter.adapterSettings.updateState(loaded, shown, true, clicked, dismissed)
        if (shownForCallback) {
            SiriusLogs.logger.debug("Ad already shown for callback, ignore others.")
            return
        }
        shownForCallback = true

        if (showCallback != null) {
            trackAdShown(adAdapter)
        } else {
            SiriusLogs.logger.debug("adAdapterShowCallback = null; buffering ad-shown-callback")
            // Held until onAdDataReceived installs a listener; onAdClosed discards it.
            bufferedAdapter = adAdapter
        }
    }

    override fun onAdRequestFailedWithDetails(
        adAdapter: AdAdapter,
        error: AdRequestError?,
        dispatcherParams: AdCallbackDispatcherParams?,
    ) {
        SiriusLogs.logger.debug("AdAdapter = ${adAdapter.adUnitId}")

        val adRequestContext = adAdapter.requestContext
            ?: return

        // Shares loadFailed with onAdRequestFailed and onAdLoadFailed.
        if (loadFailed) {
            SiriusLogs.logger.debug("Ad already load failed, ignore others.")
            return
        }
        loadFailed = true

        // Dispatch "adp-ad-load-*" status with proper error handling
        val failReason = error?.adAdapterLoadError?.reason
        // No-fill gives "adp-ad-load-nofill" with a null error_code; any other reason gives
        // "adp-ad-load-failed" with the reason as code.
        val eventType = adLoadFailEvent(failReason)
        appServices.lifecycleTelemetry.dispatch(
            LifecycleTelemetry.createEvent(
                error_type = eventType,
                base = adAdapter,
                duration_ms = adRequestContext.loadedAtMillis() - adRequestContext.requestedAtMillis(),
                error_code = if (failReason == AdAdapterLoadError.NO_FILL.reason) null else failReason,
                error_message = error?.errorMessage,
            )
        )
    }

    override fun onAdBidAccepted(adAdapter: AdAdapter, adapterFilter: AdapterFilter) {

        val adRequestContext = adAdapter.requestContext
            ?: return

        // A [no-connection] filter from a provider other than the first fires no event.
        if (handleNoConnection(adapterFilter.reason, adRequestContext, adAdapter)) {
            return
        }

        // A loaded adapter filtered as "already-in-storage" sends no event; an adapter that is not
        // loaded still reports it.
        if (adAdapter.isLoaded && "already-in-storage" == adapterFilter.reason) {
            SiriusLogs.logger.debug("Not firing filtered event for [already-in-storage] for offline ads")
            return
        }

        // Compared by identity against HB_DATA_FILTER; a match suppresses the filtered event.
        if (adapterFilter.filterType === NorbeDex.HB_DATA_FILTER) {
            SiriusLogs.logger.debug("Not firing filtered event for missing hb data")
            return
        }

        // Dispatch "int-ad-request-filtered" status event
        appServices.lifecycleTelemetry.dispatch(
            LifecycleTelemetry.createEvent(
                error_type = "int-ad-request-filtered",
                base = adAdapter,
                filter_reason = adapterFilter.reason,
            )
        )
    }
}
