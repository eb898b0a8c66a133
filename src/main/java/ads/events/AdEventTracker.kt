/*
 * Turns an ad adapter's lifecycle notifications into telemetry events sent through
 * appServices.lifecycleTelemetry, and forwards many of them to a load listener or a show listener
 * that is registered from outside. Boolean flags, all reset together by onAllAdsFinished, let
 * several kinds of notification act once per cycle; a repeat of the same kind logs and returns. A
 * shown notification that arrives before any show listener exists is held in bufferedAdapter and
 * replayed when onAdInfoUpdated registers one. The load listener is read under a ReentrantLock in
 * most places, while the show listener and the flags are used without it. Durations come from
 * timestamps on the adapter's request context.
 */
package ads.events

import ad.adapter.AdAdapter
import ad.adapter.AdAdapterCallbackDispatcherParams
import ad.adapter.AdAdapterListener
import ad.adapter.AdEventListener as AdAdapterShowCallback
import ad.adapter.BaseAdAdapter
import ad.selection.AdRequestContext
import ads.errors.AdLoadErrorReason
import ads.errors.AdRequestError
import ads.errors.AdShowError
import ads.errors.AdShowErrorReason
import ads.mediation.AdType
import ads.events.LifecycleTelemetry.buildEventPayload
import ads.events.LifecycleTelemetry.encodeAdRequestContext
import ads.events.LifecycleTelemetry.resolveDurationMillis
import adapter.filters.AdapterFilter
import adformat.siriusLogger
import adinfo.AdInfoDispatcher
import app.ads2.AppService
import app.errors.SdkError
import app.errors.ShowError2
import com.elvelin.inventory.navidad.core.common.AdapterFilterType
import com.elvelin.sirius.api.AdInfo
import java.math.BigDecimal
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Open so subclasses can override its methods; appServices supplies the telemetry sink and is also
 * handed to AdInfoDispatcher when a shown callback is dispatched.
 */
internal open class AdEventTracker(
    private val appServices: AppService,
) : AdEventListener {
    /**
     * Held when onAdReset clears loadCallback and when onAdImpressed, onAdLoadFailed and
     * onAdCollapsed read and call it; onAdError assigns loadCallback without taking it.
     */
    private val lock: Lock = ReentrantLock()
    private var loadCallback: AdAdapterListener? = null
    private var showCallback: AdAdapterShowCallback? = null
    /**
     * Shared by trackAdLoaded, onAdImpressed and onAdapterEvent, so whichever of them runs first
     * with a usable context claims the load and the others return early.
     */
    private var loaded = false
    /**
     * Holds the adapter from onAdHidden when no show listener was set; onAdInfoUpdated replays it
     * and onAllAdsFinished drops it.
     */
    private var bufferedAdapter: BaseAdAdapter? = null
    /**
     * Shared by trackAdLoadFailed, onAdDisplayFailed and onAdapterLoadFailed, so only the first of
     * the three acts in a cycle.
     */
    private var loadFailed = false
    private var shown = false
    private var showFailed = false
    private var dismissed = false
    private var rewarded = false
    private var clicked = false
    private var shownCallbackFired = false
    private var expanded = false
    private var requested = false

    private var hbRequested = false
    private var hbLoadFailed = false

    private var counter = 0

    /**
     * The fields already start false, so this only runs the same reset path that onAdReset uses.
     */
    init {
        onAllAdsFinished()
    }

    /**
     * Registers the show listener; passing null clears it but keeps any buffered adapter for a
     * later non-null registration.
     */
    override fun onAdInfoUpdated(adEventListener: AdAdapterShowCallback?) {
        showCallback = adEventListener
        val buffered = bufferedAdapter
        if (adEventListener != null && buffered != null) {
            // The buffer is cleared before dispatching so the buffered adapter is replayed exactly
            // once; dispatchShown's non-null assertion on showCallback holds because it was just
            // assigned.
            bufferedAdapter = null
            dispatchShown(buffered)
        }
    }

    /**
     * Resets only the per-cycle flags and the buffer; neither listener is touched, so both stay
     * registered across cycles unless onAdReset runs.
     */
    override fun onAllAdsFinished() {
        loaded = false
        loadFailed = false
        dismissed = false
        shown = false
        showFailed = false
        rewarded = false
        clicked = false
        shownCallbackFired = false
        expanded = false
        requested = false
        counter = 0

        hbRequested = false
        hbLoadFailed = false
        bufferedAdapter = null
    }

    override fun onAdError(adapterCallback: AdAdapterListener?) {
        loadCallback = adapterCallback
    }

    /**
     * Clears the load listener and the flags under the lock, then clears the show listener outside
     * it.
     */
    override fun onAdReset() {
        siriusLogger.debug("cleanup()")
        lock.withLock {
            loadCallback = null
            onAllAdsFinished()
        }
        showCallback = null
    }

    override val isAdLoaded: Boolean
        get() = loaded

    /**
     * Returning on a missing context happens before loaded is set, so a later load notification
     * with a context can still claim the load. Duration example: fillTime 1000 and renderTime 1250
     * give 250.
     */
    override fun trackAdLoaded(
        adapter: AdAdapter,
        callbackDispatcherParams: AdAdapterCallbackDispatcherParams?,
    ) {
        siriusLogger.debug("AdAdapter = ${adapter.adapterName}")
        val requestContext = adapter.requestContext ?: return
        if (loaded) {
            siriusLogger.debug("Ad already loaded, ignore others.")
            return
        }
        loaded = true
        appServices.lifecycleTelemetry.emit(
            buildEventPayload(
                eventId = "adp-ad-loaded",
                adAdapter = adapter,
                durationMillis = requestContext.renderTime - requestContext.fillTime,
                includeAdInfo = true,
            ),
        )
    }

    override fun onAdRequestSent(
        adapter: BaseAdAdapter,
        requestSeq: Int?,
    ) {
        siriusLogger.debug("AdAdapter = ${adapter.adapterName}")
        // Verification is recorded before the once-check, so every call reports, with the shown
        // slot forced to true.
        adapter.filterConfig.recordVerification(loaded, true, shownCallbackFired, clicked, dismissed)
        if (shown) {
            siriusLogger.debug("Ad already shown, ignore others.")
            return
        }
        // Set even when no listener or context is present, so later calls never emit the show
        // event.
        shown = true

        val listener = showCallback
        if (listener != null) {
            val requestContext = adapter.requestContext ?: return
            appServices.lifecycleTelemetry.emit(
                buildEventPayload(
                    eventId = "adp-ad-show",
                    adAdapter = adapter,
                    durationMillis = requestContext.bidTime - resolveDurationMillis(requestContext),
                    includeAdInfo = true,
                ),
            )
        } else {
            siriusLogger.debug("adAdapterShowCallback = null")
        }
    }

    /**
     * Records true in the loaded slot; if trackAdLoaded or onAdapterEvent already set loaded, the
     * load listener is not called from here.
     */
    override fun onAdImpressed(adapter: BaseAdAdapter) {
        siriusLogger.debug("AdAdapter = ${adapter.adapterName}")
        adapter.filterConfig.recordVerification(true, shown, shownCallbackFired, clicked, dismissed)
        if (loaded) {
            siriusLogger.debug("Ad already loaded, ignore others.")
            return
        }
        loaded = true

        lock.withLock {
            val listener = loadCallback
            if (listener != null) {
                listener.onAdapterFinished(adapter)
            } else {
                siriusLogger.debug("adAdapterLoadCallback = null")
            }
        }
    }

    /**
     * Records true in the shownCallbackFired slot before the once-check, so repeats still report
     * verification.
     */
    override fun onAdHidden(adapter: BaseAdAdapter) {
        siriusLogger.debug("AdAdapter = ${adapter.adapterName}")
        adapter.filterConfig.recordVerification(
            loaded,
            shown,
            true,
            clicked,
            dismissed,
        )
        if (shownCallbackFired) {
            siriusLogger.debug("Ad already shown for callback, ignore others.")
            return
        }
        shownCallbackFired = true

        val listener = showCallback
        if (listener != null) {
            // With no listener the adapter is buffered rather than dropped; a second onAdHidden
            // before registration returns at the check above, so only the first adapter is kept.
            dispatchShown(adapter)
        } else {
            siriusLogger.debug("adAdapterShowCallback = null; buffering ad-shown-callback")
            bufferedAdapter = adapter
        }
    }

    /**
     * Guarded once per cycle by rewarded; emits the reward event with cacheTime minus bidTime, or
     * a null duration when the context is missing, and still forwards to the listener's
     * onAdExpired in that case.
     */
    override fun onAdClicked(adapter: BaseAdAdapter) {
        siriusLogger.debug("AdAdapter = ${adapter.adapterName}")
        if (rewarded) {
            siriusLogger.debug("Ad already completed, ignore others.")
            return
        }
        rewarded = true
        val requestContext = adapter.requestContext
        appServices.lifecycleTelemetry.emit(
            buildEventPayload(
                eventId = "adp-reward-earned",
                adAdapter = adapter,
                durationMillis = requestContext?.let { it.cacheTime - it.bidTime },
            ),
        )

        val listener = showCallback
        if (listener != null) {
            listener.onAdExpired(adapter)
        }
    }

    /**
     * No once-guard, so every call emits. The floor price prefers effectiveRequestPriceUsd and
     * falls back to selectionSnapshot: null and 1.5 give 1.5, both null give a null price.
     */
    override fun trackAdRequested(
        adAdapter: AdAdapter,
        callbackDispatcherParams: AdAdapterCallbackDispatcherParams?,
        filterContext: Map<String, Any>?,
        effectiveRequestPriceUsd: BigDecimal?,
        selectionSnapshot: BigDecimal?,
    ) {
        siriusLogger.debug("AdAdapter = ${adAdapter.adapterName}")
        val requestContext = adAdapter.requestContext ?: return
        val endTime = requestContext.fillTime
        appServices.lifecycleTelemetry.emit(
            buildEventPayload(
                eventId = "adp-ad-requested",
                adAdapter = adAdapter,
                floorPrice = (effectiveRequestPriceUsd ?: selectionSnapshot)?.toDouble(),
                context = encodeAdRequestContext(
                    score = callbackDispatcherParams?.score,
                    scoreAdjustmentFactor = callbackDispatcherParams?.adjustedScoreFactor,
                    floorPriceData = filterContext,
                ),
            ),
        )
    }

    override fun onAdLoadFailed(
        adapter: BaseAdAdapter,
        error: AdRequestError,
    ) {
        // Forwards every failure to the load listener with no once-guard and no telemetry.
        lock.withLock {
            val callback = loadCallback
            if (callback != null) {
                callback.onAdapterResult(adapter, error)
            }
        }
    }

    /**
     * The event id encodes no-fill, so the fail reason is sent only for other reasons: a no-fill
     * reason yields "adp-ad-load-nofill" with a null failReason.
     */
    override fun trackAdLoadFailed(
        adAdapter: AdAdapter,
        error: AdRequestError?,
        callbackDispatcherParams: AdAdapterCallbackDispatcherParams?,
    ) {
        siriusLogger.debug("AdAdapter = ${adAdapter.adapterName}")
        val requestContext = adAdapter.requestContext ?: return
        if (loadFailed) {
            siriusLogger.debug("Ad already load failed, ignore others.")
            return
        }
        loadFailed = true
        val failReason = error?.adAdapterLoadError?.reason
        appServices.lifecycleTelemetry.emit(
            buildEventPayload(
                eventId = adLoadFailEvent(failReason),
                adAdapter = adAdapter,
                durationMillis = requestContext.renderTime - requestContext.fillTime,
                failReason = failReason?.takeIf { it != AdLoadErrorReason.NO_FILL.reason },
                errorMessage = error?.errorMessage,
            ),
        )
    }

    /**
     * Once per cycle; without a show listener neither telemetry nor the callback happens, yet
     * showFailed stays set.
     */
    override fun onAdShowFailed(
        adapter: BaseAdAdapter,
        showError: AdShowError?,
        errorInfo: SdkError?,
    ) {
        siriusLogger.debug("AdAdapter = ${adapter.adapterName}")
        if (showFailed) {
            siriusLogger.debug("Ad already show failed, ignore others.")
            return
        }
        showFailed = true

        val listener = showCallback
        if (listener != null) {
            val requestContext = adapter.requestContext
            appServices.lifecycleTelemetry.emit(
                buildEventPayload(
                    eventId = "adp-ad-show-failed",
                    adAdapter = adapter,
                    durationMillis = requestContext?.let { it.bidTime - resolveDurationMillis(it) },
                    failReason = showError?.adAdapterShowErrors?.reason,
                    errorMessage = showError?.errorMessage,
                    includeAdInfo = true,
                ),
            )
            // The error passed on is chosen in order: errorInfo if given, else showError converted
            // by toErrorInfo, else an UNKNOWN SdkError.
            listener.onAdShowFailed(
                adapter,
                errorInfo
                    ?: showError?.toErrorInfo()
                    ?: SdkError(ShowError2.UNKNOWN),
            )
        } else {
            siriusLogger.debug("adAdapterShowCallback = null")
        }
    }

    /**
     * Setting loadFailed here makes later trackAdLoadFailed and onAdapterLoadFailed calls in this
     * cycle return early without emitting.
     */
    override fun onAdDisplayFailed(
        adapter: BaseAdAdapter,
        error: AdRequestError?,
    ) {
        siriusLogger.debug("AdAdapter = ${adapter.adapterName}")
        if (loadFailed) {
            siriusLogger.debug("Ad already load failed, ignore others.")
            return
        }

        loadFailed = true
        notifyLoadCallback(adapter, error, null)
    }

    /**
     * Records true in the dismissed slot before the once-check.
     */
    override fun onAdDisplayed(adapter: BaseAdAdapter) {
        siriusLogger.debug("AdAdapter = ${adapter.adapterName}")
        adapter.filterConfig.recordVerification(loaded, shown, shownCallbackFired, clicked, true)
        if (dismissed) {
            siriusLogger.debug("Ad already dismissed, ignore others.")
            return
        }
        dismissed = true

        val listener = showCallback
        if (listener != null) {
            val requestContext = adapter.requestContext
            // Banner and MREC units skip the closed event, but onAdDismissed below is still called
            // for them.
            if (requestContext != null && (requestContext.adUnit.adType != AdType.BANNER && requestContext.adUnit.adType != AdType.MREC)) {
                appServices.lifecycleTelemetry.emit(
                    buildEventPayload(
                        eventId = "adp-ad-closed",
                        adAdapter = adapter,
                        durationMillis = requestContext.endTime - requestContext.bidTime,
                    ),
                )
            }
            listener.onAdDismissed(adapter)
        } else {
            siriusLogger.debug("adAdapterShowCallback = null")
        }
    }

    /**
     * No once-guard. A deadline of 0 or less means onAdExpanded has not stamped it, giving a null
     * duration; stamped at T and run at T+3000, the duration is 3000.
     */
    override fun onAdRewarded(adapter: BaseAdAdapter) {
        siriusLogger.debug("AdAdapter = ${adapter.adapterName}")
        val requestContext = adapter.requestContext ?: return
        val deadline = requestContext.deadline.takeIf { it > 0 }
        appServices.lifecycleTelemetry.emit(
            buildEventPayload(
                eventId = "adp-ad-collapsed",
                adAdapter = adapter,
                durationMillis = deadline?.let { System.currentTimeMillis() - it },
            ),
        )

        val listener = showCallback
        if (listener != null) {
            listener.onAdShown(adapter)
        }
    }

    override fun onAdExpanded(adapter: BaseAdAdapter) {
        siriusLogger.debug("AdAdapter = ${adapter.adapterName}")
        val requestContext = adapter.requestContext ?: return
        // Stamps the context so a later onAdRewarded can measure elapsed time from this point.
        requestContext.deadline = System.currentTimeMillis()
        appServices.lifecycleTelemetry.emit(
            buildEventPayload(
                eventId = "adp-ad-expanded",
                adAdapter = adapter,
            ),
        )

        val listener = showCallback
        if (listener != null) {
            listener.onAdLoaded(adapter)
        }
    }

    /**
     * No once-guard, so each call emits and forwards; clicked is set after forwarding and whether
     * or not a listener exists.
     */
    override fun onAdLoaded(adapter: BaseAdAdapter) {
        siriusLogger.debug("AdAdapter = ${adapter.adapterName}")
        adapter.filterConfig.recordVerification(loaded, shown, shownCallbackFired, true, dismissed)

        val listener = showCallback
        if (listener != null) {
            val requestContext = adapter.requestContext
            appServices.lifecycleTelemetry.emit(
                buildEventPayload(
                    eventId = "adp-ad-clicked",
                    adAdapter = adapter,
                    durationMillis = requestContext?.let { it.startTime - it.bidTime },
                ),
            )
            listener.onAdImpression(adapter)
        } else {
            siriusLogger.debug("adAdapterShowCallback = null")
        }

        clicked = true
    }

    /**
     * Forwards to the load listener like onAdImpressed does, but without checking or setting
     * loaded.
     */
    override fun onAdCollapsed(adapter: BaseAdAdapter) {
        lock.withLock {
            val listener = loadCallback
            if (listener != null) {
                listener.onAdapterFinished(adapter)
            } else {
                siriusLogger.debug("adAdapterLoadCallback = null")
            }
        }
    }

    override fun onAdapterInitialized(
        adAdapter: AdAdapter,
        adapterFilter: AdapterFilter,
    ) {
        val requestContext = adAdapter.requestContext ?: return
        // For no-connection filters only the first adapter in a selection reports; later ones
        // return here.
        if (handleNoConnection(adapterFilter.reason, requestContext, adAdapter)) return

        // An already-stored reason is skipped only when the adapter reports itself loaded;
        // otherwise it is emitted like any other filter.
        if (adAdapter.isLoaded && "already-in-storage" == adapterFilter.reason) {
            siriusLogger.debug("Not firing filtered event for [already-in-storage] for offline ads")
            return
        }

        if (adapterFilter.filter == AdapterFilterType.HB_DATA_FILTER) {
            siriusLogger.debug("Not firing filtered event for missing hb data")
            return
        }

        appServices.lifecycleTelemetry.emit(
            buildEventPayload(
                eventId = "int-ad-request-filtered",
                adAdapter = adAdapter,
                filterReason = adapterFilter.reason,
            ),
        )
    }

    /**
     * Only the no-connection dedupe applies here; every other reason is emitted.
     */
    override fun onAdapterStarted(
        adAdapter: AdAdapter,
        adapterFilter: AdapterFilter,
    ) {
        siriusLogger.debug("AdAdapter = ${adAdapter.adapterName}")
        val requestContext = adAdapter.requestContext ?: return
        if (handleNoConnection(adapterFilter.reason, requestContext, adAdapter)) return

        appServices.lifecycleTelemetry.emit(
            buildEventPayload(
                eventId = "int-rtb-loader-request-filtered",
                adAdapter = adAdapter,
                filterReason = adapterFilter.reason,
            ),
        )
    }

    /**
     * Shares loadFailed with trackAdLoadFailed, so only the first of the two emits a failure event
     * in a cycle; ids follow the same no-fill split via rtbLoadFailEvent.
     */
    override fun onAdapterLoadFailed(
        adAdapter: AdAdapter,
        error: AdRequestError?,
    ) {
        siriusLogger.debug("AdAdapter = ${adAdapter.adapterName}")
        val requestContext = adAdapter.requestContext ?: return
        if (loadFailed) {
            siriusLogger.debug("Ad already hb load failed, ignore others.")
            return
        }
        loadFailed = true
        val failReason = error?.adAdapterLoadError?.reason
        appServices.lifecycleTelemetry.emit(
            buildEventPayload(
                eventId = rtbLoadFailEvent(failReason),
                adAdapter = adAdapter,
                durationMillis = requestContext.renderTime - requestContext.fillTime,
                failReason = failReason?.takeIf { it != AdLoadErrorReason.NO_FILL.reason },
                errorMessage = error?.errorMessage,
            ),
        )
    }

    override fun onAdapterEvent(
        adAdapter: AdAdapter,
        adAdapterDataSource: Map<String, String>?,
    ) {
        siriusLogger.debug("AdAdapter = ${adAdapter.adapterName}")
        val requestContext = adAdapter.requestContext ?: return
        // This shares loaded with trackAdLoaded and onAdImpressed.
        if (loaded) {
            siriusLogger.debug("Ad already loaded, ignore others.")
            return
        }
        loaded = true
        // Unlike trackAdLoaded, the payload also carries bid data.
        appServices.lifecycleTelemetry.emit(
            buildEventPayload(
                eventId = "adp-rtb-loader-loaded",
                adAdapter = adAdapter,
                durationMillis = requestContext.renderTime - requestContext.fillTime,
                includeAdInfo = true,
                includeBid = true,
            ),
        )
    }

    /**
     * The context is required only as a gate; every call emits, with no once-guard.
     */
    override fun onAdapterDestroyed(adAdapter: AdAdapter) {
        siriusLogger.debug("AdAdapter = ${adAdapter.adapterName}")
        adAdapter.requestContext ?: return

        appServices.lifecycleTelemetry.emit(
            buildEventPayload(
                eventId = "adp-rtb-loader-requested",
                adAdapter = adAdapter,
            ),
        )
    }

    /**
     * Called from onAdHidden and onAdInfoUpdated only while showCallback is non-null, which the
     * assertion below relies on.
     */
    private fun dispatchShown(adapter: BaseAdAdapter) {
        appServices.lifecycleTelemetry.emit(
            buildEventPayload(
                eventId = "adp-ad-shown-callback",
                adAdapter = adapter,
                durationMillis = adapter.requestContext?.let {
                    System.currentTimeMillis() - resolveDurationMillis(it)
                },
            ),
        )
        // The telemetry above is sent even without a context, with a null duration; only the
        // listener call and ad-info dispatch are skipped.
        val requestContext = adapter.requestContext ?: return

        siriusLogger.debug(
            "[ad-info] Dispatching wait from ad-shown-callback callback " +
                    "${requestContext.adUnit}:${adapter.adapterName}",
        )
        showCallback!!.onAdClicked(adapter)

        // Ad info arrives through a callback, possibly later; dispatchInfo then forwards it as
        // revenue.
        AdInfoDispatcher.dispatchWithWait(appServices, adapter) { adInfo ->
            dispatchInfo(adapter, adInfo)
        }
    }

    private fun dispatchInfo(
        adapter: BaseAdAdapter,
        adInfo: AdInfo,
    ) {
        // Reads showCallback when the info arrives, so if onAdReset cleared it meanwhile, nothing
        // is forwarded.
        showCallback?.onRevenue(
            adAdapter = adapter,
            adInfo = adInfo,
        )
    }

    private fun notifyLoadCallback(
        adapter: BaseAdAdapter,
        error: AdRequestError?,
        adapterFilter: AdapterFilter?,
    ) {
        siriusLogger.debug("AdAdapter = ${adapter.adapterName}")
        lock.withLock {
            siriusLogger.debug("adAdapterLoadCallback = null")
        }
    }

    // Only the first provider filtered for a missing connection is reported.
    private fun handleNoConnection(
        filterReason: String?,
        requestContext: AdRequestContext,
        adapter: AdAdapter,
    ): Boolean {
        // Returns true only for a no-connection reason whose selection context is already flagged;
        // the first such adapter gets a rebuilt request context whose selection context is
        // flagged, and false lets the caller emit.
        if ("no-connection" == filterReason) {
            val selectionContext = requestContext.selectionContext
            if (selectionContext.isAlreadyNoConnectionFilteredAdapter) {
                siriusLogger.debug("Not firing filtered event for [no-connection] for other than first provider")
                return true
            }
            val updatedSelectionContext =
                selectionContext.copy(isAlreadyNoConnectionFilteredAdapter = true)
            adapter.requestContext =
                AdRequestContext(
                    requestId = requestContext.requestId,
                    selectionContext = updatedSelectionContext,
                    requestIndex = requestContext.requestIndex,
                    adUnit = requestContext.adUnit,
                    rtbContexts = requestContext.rtbContexts,
                    adjustmentFactor = requestContext.adjustmentFactor,
                )
        }
        return false
    }

    /**
     * Any reason other than no-fill, including null, maps to the generic failure id.
     */
    private fun adLoadFailEvent(reason: String?): String =
        if (reason == AdLoadErrorReason.NO_FILL.reason) {
            "adp-ad-load-nofill"
        } else {
            "adp-ad-load-failed"
        }

    /**
     * Same split as adLoadFailEvent, for the RTB loader events.
     */
    private fun rtbLoadFailEvent(reason: String?): String =
        if (reason == AdLoadErrorReason.NO_FILL.reason) {
            "adp-rtb-loader-nofill"
        } else {
            "adp-rtb-loader-load-failed"
        }

    /**
     * The when expression lists every AdShowErrorReason value; the message falls back to the
     * reason's own reason string when errorMessage is null.
     */
    private fun AdShowError.toErrorInfo(): SdkError {
        val reason = adAdapterShowErrors
        val code =
            when (reason) {
                AdShowErrorReason.AD_NOT_READY -> ShowError2.AD_NOT_READY
                AdShowErrorReason.AD_EXPIRED -> ShowError2.AD_EXPIRED
                AdShowErrorReason.AD_INCOMPLETE -> ShowError2.AD_INCOMPLETE
                AdShowErrorReason.OTHER -> ShowError2.UNKNOWN
            }
        return SdkError(code, errorMessage ?: reason.reason)
    }
}
