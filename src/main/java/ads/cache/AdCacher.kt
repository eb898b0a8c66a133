package ads.cache

import android.os.SystemClock
import com.elvelin.inventory.navidad.core.common.ForegroundState
import ad.adapter.AdAdapter
import ads.cache2.BestAdListener
import ads.cache2.Fuzzer
import ads.cache2.YieldOptimizerLog
import ads.cache2.toFixedSeconds
import ads.cache2.toSecondsString
import ads.mediation.AdType
import ads.mediation.AdUnit2
import ads.pricing.AdCall
import ads.pricing.CallType
import ads.pricing.PriceDiscoveryCallback
import ads.pricing.PriceDiscoveryContext
import ads.pricing.AdResult2
import ads.pricing.scaleUp
import ads.pricing.toPlainOrNull
import adinfo.AdInfoRecord
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import selection.AdCacheSelector
import selection.BestScoreSelector
import java.math.BigDecimal
import java.util.UUID
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Keeps a cache of loaded ads filled: selects ad calls via price discovery, loads them
 * with the [adLoader], tracks pending, cached and shown ads and reports outcomes back
 * to price discovery.
 *
 * All state is confined to one coroutine that processes [AdCommand]s from a channel.
 */
class AdCacher(
    configuration: AdPoolConfig,
    priceDiscovery: PriceDiscoveryCallback,
    private val adLoader: AdEventListener,
    private val appLifecycleProvider: ForegroundState,
    adapterFactories: Map<String, () -> AdAdapter?>,
    private val retriever: AdCacheSelector = BestScoreSelector(),
    private val cachedAdObserver: AdLoader = AdLoader { _, _, _ -> },
    private val purgedAdObserver: AdTimestampListener = AdTimestampListener { _, _ -> },
    private val bestLoadedAdObserver: BestAdListener = BestAdListener { },
    private val now: () -> Long = { SystemClock.elapsedRealtime() },
    parentScope: CoroutineScope,
    mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
    adUnit: AdUnit2? = null,
    timeoutGraceEmaStore: ShowIntervalEstimator.EmaStore? = null,
) {
    companion object {
        /**
         * Apply log-normal jitter to [grace] when [sigma] is non-null; otherwise return
         * [grace] unchanged.
         */
        fun jitterGrace(grace: Duration, sigma: Double?): Duration = when (sigma) {
            // Without a sigma, the grace is used exactly as estimated.
            null -> grace
            else -> Fuzzer.fuzzLogNormal(grace.toDouble(DurationUnit.SECONDS), sigma, 0.5)
                .toDuration(DurationUnit.SECONDS)
        }
    }

    /** Current configuration, replaced by [reconfigure]. */
    private var configuration: AdPoolConfig = configuration

    /** Price discovery callback, replaced by [reconfigure]. */
    private var priceDiscovery: PriceDiscoveryCallback = priceDiscovery

    /** Map from ad call ID to a factory closure that creates an adapter, replaced by [reconfigure]. */
    private var adapterFactories: Map<String, () -> AdAdapter?> = adapterFactories

    /** Instance ID for log correlation. */
    val instanceId = UUID.randomUUID().toString().take(8)

    /** Stable log tag that groups all messages from this instance. */
    private val logTag = if (adUnit != null) "id=$instanceId, adUnit=$adUnit" else "id=$instanceId"

    /**
     * Whether the hosted ad is a full-screen ad (interstitial/rewarded/splash/hot splash).
     * For these, a consumed ad is treated as shown: its slot is freed without starting a load.
     */
    private val fullScreenAd: Boolean = adUnit
        ?.adType
        ?.isAnyOf(AdType.INTERSTITIAL, AdType.REWARDED, AdType.SPLASH, AdType.HOT_SPLASH) == true

    /** Coroutine scope for the cache actor, child of [parentScope] with its own SupervisorJob. */
    private val scope = CoroutineScope(
        parentScope.coroutineContext + SupervisorJob(parentScope.coroutineContext[Job])
    )

    /** Event channel — all public calls send commands here for single-threaded processing. */
    private val events = Channel<AdCommand>(Channel.UNLIMITED)

    /** Manages the pending ad calls, cached ads, and shown ad slots. */
    private val adCallStore = AdCallPool(configuration.adCalls)

    /** Manages one-shot confirmation callback for [load] calls. */
    private val cacheManager = CallbackHandler(scope, mainDispatcher, events, logTag)

    /**
     * Application lifecycle subscription — listens for ON_START / ON_STOP and converts
     * them into [AdCommand.ForegroundChanged] events for the actor.
     */
    private var lifecycleJob: Job? = null

    /** Current state of the cache. */
    private var state: AdState = AdState.Initialized

    /** Per-ad-call timeout timers, cancelled when the ad load completes. */
    private val adCallTimeouts = mutableMapOf<String, Job>()

    /** Per-ad-call expiry timers, cancelled when the ad is consumed or purged. */
    private val expiryTimers = mutableMapOf<String, Job>()

    /** Grace timer that delays the next load after an ad call was enqueued. */
    private var graceTimerJob: Job? = null

    /** Effective floor price for fill decisions, updated by [load]'s `floorPrice` argument. */
    private var effectiveFloorPrice: BigDecimal = BigDecimal.ZERO

    /** The raw floor price from the most recent [load] call (before zero normalisation). */
    private var floorPrice: BigDecimal? = null

    /** Consecutive no-fill results with price below epsilon. */
    private var noFillStreakSmall = 0

    /** Consecutive no-fill results regardless of price. */
    private var noFillStreakGeneric = 0

    /** The most recent no-fill state for miss dispatch. */
    private var noFillState: FillResult? = null

    /** Ad call ID of the last reported best loaded ad, or null. */
    private var lastBestLoadedAdCallId: String? = null

    /** Whether the app is in the foreground. */
    private var foreground: Boolean = appLifecycleProvider.isStarted

    /** Whether the cacher has been shut down. */
    private var destroyed: Boolean = false

    /**
     * Tracks show intervals to adapt the timeout grace.
     * [timeoutGraceEmaStore] optionally persists its state.
     */
    private val timeoutGraceEma: ShowIntervalEstimator =
        ShowIntervalEstimator(now, timeoutGraceEmaStore)

    init {
        logDebug(
            "init: $logTag, adCalls=${configuration.adCalls.size}, " +
                "capacity=${configuration.cacheCapacity}, " +
                "maxConcurrent=${configuration.maxConcurrentAdCalls}, " +
                "timeoutGrace=${configuration.timeoutGrace.toSecondsString()}, " +
                "timeoutGraceSigma=${configuration.timeoutGraceSigma}, " +
                "timeoutGraceEmaFactor=${configuration.timeoutGraceEmaFactor}, " +
                "timeoutGraceEmaAlpha=${configuration.timeoutGraceEmaAlpha}, " +
                "timeoutGraceEmaMax=${configuration.timeoutGraceEmaMax.toSecondsString()}, " +
                "notificationTimeout=${configuration.notificationTimeout.toSecondsString()}, " +
                "noFill=${configuration.noFill}, " +
                "updateOn=${configuration.updateOn}",
        )

        // Single consumer of the channel; all mutable state below is touched only from here. The
        // best-ad check runs after every event, so any change to the cached set is reported
        // without each handler doing it. The loop ends once handleDestroy closes the channel and
        // the buffered events are drained.
        scope.launch {
            for (event in events) {
                handleEvent(event)
                notifyBestLoadedAdChanged()
            }
        }

        lifecycleJob = scope.launch {
            appLifecycleProvider.lifecycleEvents.collect { event ->
                when (event) {
                    Lifecycle.Event.ON_START ->
                        events.trySend(AdCommand.ForegroundChanged(isForeground = true))
                    Lifecycle.Event.ON_STOP ->
                        events.trySend(AdCommand.ForegroundChanged(isForeground = false))
                    else -> { /* ON_CREATE, ON_RESUME, ON_PAUSE, ON_DESTROY, ON_ANY */ }
                }
            }
        }
    }

    // ======================== Public API ========================

    /**
     * Request an ad from the cache.
     *
     * Arms the one-shot [callback] with the configured
     * [notificationTimeout][AdPoolConfig.notificationTimeout]; it receives a cached ad,
     * or a miss.
     *
     * @param floorPrice the minimum eCPM any loaded ad must bid. When null, a floor of zero applies.
     * @param callback receives a cached ad, else a miss.
     */
    fun load(floorPrice: BigDecimal?, callback: AdCallListener) {
        logDebug(
            "load: $logTag, floorPrice=${floorPrice.toPlainOrNull()}, " +
                "callbackTimeout=${configuration.notificationTimeout.toSecondsString()}",
        )
        // The channel is unlimited, so trySend fails only after shutdown has closed it, and then
        // the request is dropped.
        events.trySend(AdCommand.Load(floorPrice, callback))
    }

    /**
     * Report revenue earned by the ad of [adCallId]. It is fed back to price discovery
     * as eCPM when enabled by `updateOn`.
     */
    fun markAdRevenue(adCallId: String, revenue: BigDecimal) {
        logDebug(
            "markAdRevenue: $logTag, adCallID=$adCallId, revenue=${revenue.toPlainOrNull()}",
        )
        events.trySend(AdCommand.MarkRevenue(adCallId, revenue))
    }

    /**
     * Move a cached ad to the shown set, freeing its capacity slot.
     * No load is started until the ad is consumed.
     *
     * No-op if [adCallId] is no longer cached.
     */
    fun markAdShown(adCallId: String) {
        logDebug("markAdShown: $logTag, adCallID=$adCallId")
        events.trySend(AdCommand.MarkShown(adCallId))
    }

    /**
     * Report that a show is requested; records the show interval used for the timeout grace estimate.
     */
    fun markShowRequested() {
        logDebug("markShowRequested: $logTag")
        events.trySend(AdCommand.ShowRequested)
    }

    /** Reconfigure the [AdCacher] instance. */
    fun reconfigure(
        configuration: AdPoolConfig,
        priceDiscovery: PriceDiscoveryCallback,
        adapterFactories: Map<String, () -> AdAdapter?>,
    ) {
        logDebug("reconfigure: $logTag")
        events.trySend(AdCommand.Reconfigure(configuration, priceDiscovery, adapterFactories))
    }

    /**
     * Remove/cancel all operations for the ad call represented by the given ad call ID.
     *
     * @param onProcessed called with `true` if a cached ad is still available afterwards, `false` otherwise.
     */
    fun deactivateAdCall(adCallId: String, onProcessed: (cached: Boolean) -> Unit) {
        logDebug("deactivateAdCall: $logTag, adCallID=$adCallId")
        events.trySend(AdCommand.Deactivate(adCallId, onProcessed))
    }

    /** Release all timers, pending adapters and the event channel. */
    private fun handleDestroy() {
        // Repeated shutdowns are no-ops.
        if (destroyed) return
        destroyed = true
        lifecycleJob?.cancel()
        lifecycleJob = null
        cancelGraceTimer()
        adCallTimeouts.values.forEach { it.cancel() }
        adCallTimeouts.clear()
        expiryTimers.values.forEach { it.cancel() }
        expiryTimers.clear()
        cacheManager.reset()
        // Pending adapters are handed back to the loader. Cached and shown adapters are not passed
        // to onAdRemoved here.
        adCallStore.getPending().forEach { adLoader.onAdRemoved(it.adapter) }
        // Closing ends the actor loop after buffered events run. Handlers that check destroyed
        // ignore them, and later trySend calls fail silently.
        events.close()
    }

    // ======================== Internal - Event Handlers ========================

    /** Handle external commands on the actor. */
    private fun handleEvent(event: AdCommand) {
        when (event) {
            is AdCommand.Load -> handleLoad(event)
            is AdCommand.LoadResult -> handleAdLoadResult(event)
            is AdCommand.MarkRevenue -> handleMarkAdRevenue(event)
            is AdCommand.MarkShown -> handleMarkAdShown(event)
            AdCommand.ShowRequested -> logShowInterval()
            AdCommand.NotificationTimeoutExpired -> handleCacheCheck()
            AdCommand.GraceExpired -> onGraceTimerExpired()
            AdCommand.ExpiryCheck -> handleExpiryCheck()
            is AdCommand.CachedAdConsumed -> handleCachedAdConsumed(event)
            is AdCommand.Deactivate -> handleDeactivateAdCall(event)
            is AdCommand.Reconfigure -> handleReconfigure(event)
            is AdCommand.ForegroundChanged -> handleForegroundChanged(event)
            AdCommand.Shutdown -> handleDestroy()
        }
    }

    /**
     * Purge expired ads, take over the floor price, reset no-fill state, arm the
     * one-shot callback (forwarding a cached ad if there is one) and start a new load.
     */
    private fun handleLoad(event: AdCommand.Load) {
        purgeExpiredAds()
        // A null floor becomes zero for fill decisions and price discovery. floorPrice keeps the
        // null, and that raw value is what the loader receives in enqueueAdCall.
        effectiveFloorPrice = event.floorPrice ?: BigDecimal.ZERO
        floorPrice = event.floorPrice

        // Reset no-fill state for the new request.
        noFillStreakSmall = 0
        noFillStreakGeneric = 0
        noFillState = null

        // Arm the callback, then forward an already-cached ad right away.
        cacheManager.start(event.callback, configuration.notificationTimeout)
        retriever.selectBest(adCallStore.getCached())?.let { handleCachedAdLoad(it) }

        // A fresh request is not held back by the grace window of an earlier enqueue.
        cancelGraceTimer()
        if (state == AdState.Initialized || state == AdState.Sleeping || state == AdState.LoadingGrace) {
            state = AdState.Loading
        }
        logDebug("load will startNewLoad: $logTag"); startNewLoad()
    }

    /**
     * Handle the result of an ad load.
     */
    private fun handleAdLoadResult(event: AdCommand.LoadResult) {
        // Results are matched by adapter identity, not by ID. A late callback or a queued timeout
        // from an earlier call with the same ID, or from a call that was timed out or deactivated,
        // is rejected here, and its adapter is still released.
        if (!adCallStore.hasPendingOn(event.adapter)) {
            logWarning(
                "adLoadResult: $logTag, adCallID=${event.adCallId} not pending " +
                    "(by identity), ignoring",
            )
            // The adapter is not tracked any more; release it.
            adLoader.onAdRemoved(event.adapter)
            return
        }

        // Prevents a Timeout result for this call from being produced later.
        removeAdCallTimeout(event.adCallId)

        when (val outcome = event.outcome) {
            is AdCommand.LoadOutcome.Loaded -> {
                // Zero or negative fill prices are treated as unknown. For example, 0 or -1 gives
                // a null eCPM, so no price is echoed.
                val rawPrice = outcome.fillPrice?.takeIf { it.signum() > 0 }

                // Convert rawPrice to eCPM.
                val ecpmPrice = rawPrice?.scaleUp()

                // A null result skips the expiry timer and the price discovery report. The no-fill
                // reset and dispatch below still run.
                val cachedAd = adCallStore.markCached(
                    event.adCallId,
                    outcome.adInfo,
                    ecpmPrice, now(),
                )
                logDebug(
                    "adLoaded: $logTag, adCallID=${event.adCallId}, " +
                        "fillPriceRaw=${outcome.fillPrice.toPlainOrNull()}, " +
                        "fillPriceEcpm=${ecpmPrice.toPlainOrNull()}, " +
                        "effectivePrice=${cachedAd?.effectivePrice.toPlainOrNull()}",
                )

                if (cachedAd != null) {
                    startExpiryTimer(cachedAd)
                    if (configuration.updateOn.isNotLoadOnly()) {
                        val capped = EcpmCapper.capPriceIfPresent(
                            ecpmPrice,
                            configuration.ecpmUpdateCap,
                            event.adCallId,
                            "reported eCPM",
                        )
                        logEcpmClamp("adLoaded", "fillPrice", ecpmPrice, capped, event.adCallId, " before echoing to price discovery")
                        priceDiscovery.reportResult(
                            event.adCallId,
                            cachedAd.requestedPrice,
                            AdResult2.Fill(capped),
                        )
                    } else {
                        logDebug(
                            "adLoaded: $logTag, adCallID=${event.adCallId}, " +
                                "updateOn=${configuration.updateOn}, skipping PD update",
                        )
                    }
                    // A new ad may outrank the previous best, so the best is handed to the
                    // observer again.
                    val best = retriever.selectBest(adCallStore.getCached())
                    if (best != null) observeCachedAd(best)
                }

                // Reset no-fill counters after a successful load.
                noFillStreakSmall = 0
                noFillStreakGeneric = 0
                noFillState = null

                // The armed callback gets the ad just loaded, not the best cached one. If nothing
                // is armed, this is expected to do nothing.
                cacheManager.dispatchLoaded(outcome.adInfo, event.adapter)
                logDebug("adLoaded will startNewLoad: $logTag")
            }

            is AdCommand.LoadOutcome.Failed -> {
                // The loader reported this failure itself, so it is not told again. A Timeout
                // comes from our own timer, so the loader is notified.
                handleAdLoadFailed(event, outcome.error, notifyLoaderOfFailure = false)
            }

            AdCommand.LoadOutcome.Timeout -> {
                // Treat a load timeout as a timeout failure and let the loader know.
                handleAdLoadFailed(event, FillResult2.Timeout, notifyLoaderOfFailure = true)
            }
        }

        // The pending slot is now free whatever the outcome, so another load may start.
        resumeLoading()
    }

    /**
     * Free the pending slot of the given ad call ID, report a no-fill to price discovery
     * and update the no-fill streaks.
     */
    private fun handleAdLoadFailed(
        event: AdCommand.LoadResult,
        error: FillResult2,
        notifyLoaderOfFailure: Boolean,
    ) {
        logDebug("adLoadFailed: $logTag, adCallID=${event.adCallId}, error=$error")

        // Only a plain NoFill is reported to price discovery. Timeouts and fill errors free the
        // slot and advance the streaks without a price discovery update.
        val pending = adCallStore.removePending(event.adCallId)

        if (pending != null && error is FillResult2.NoFill) {
            priceDiscovery.reportResult(
                event.adCallId,
                pending.requestedPrice,
                AdResult2.NoFill,
            )
        }
        if (notifyLoaderOfFailure) {
            adLoader.onAdCached(event.adapter)
        }
        // Failed and timed-out adapters are always released.
        adLoader.onAdRemoved(event.adapter)

        // Every failure kind advances the streaks, not just NoFill. A null price (nothing pending)
        // resets the small-price streak.
        recordNoFill(pending?.requestedPrice)

        // Kept so a later streak-exhausted miss carries the real cause (timeout or error), not a
        // generic no-fill.
        this.noFillState = error.toNoFillState()
        logDebug(
            "adLoadFailed: $logTag, noFillStreakSmall=$noFillStreakSmall, " +
                "noFillStreakGeneric=$noFillStreakGeneric",
        )
        logDebug("adLoadFailed will startNewLoad: $logTag")
    }

    /**
     * Forward a cached ad to the observer and the armed callback.
     */
    private fun handleCachedAdLoad(cachedAd: CachedAd) {
        observeCachedAd(cachedAd)

        cacheManager.dispatchLoaded(cachedAd.adInfo, cachedAd.adapter)
    }

    /**
     * Release a consumed ad and start a new load, or, for full-screen ads, keep it
     * as shown and free its slot without loading.
     */
    private fun handleCachedAdConsumed(event: AdCommand.CachedAdConsumed) {
        // Full-screen ads stay in the shown set (moved there now if still cached), and no load
        // starts. Other ad types are released below, and loading resumes.
        if (fullScreenAd &&
            (adCallStore.isShown(event.adCallId) || adCallStore.markShown(event.adCallId) != null)
        ) {
            removeExpiryTimer(event.adCallId)
            logDebug(
                "cachedAdConsumed: $logTag, adCallID=${event.adCallId}, " +
                    "consumed on show, slot freed, not loading until close",
            )
            retriever.selectBest(adCallStore.getCached())?.let { observeCachedAd(it) }
            return
        }

        // A consumed ad may still be cached or already moved to shown; both are checked.
        val cachedAd = adCallStore.removeCached(event.adCallId)
            ?: adCallStore.removeShown(event.adCallId)
        logDebug("cachedAdConsumed: $logTag, adCallID=${event.adCallId}, released=${cachedAd != null}")

        retriever.selectBest(adCallStore.getCached())?.let { observeCachedAd(it) }

        // Loading resumes only when something was actually released, so a repeated consume event
        // for the same ID is a no-op.
        if (cachedAd != null) {
            removeExpiryTimer(event.adCallId)

            logDebug("cachedAdConsumed will startNewLoad: $logTag")
            resumeLoading()
        }
    }

    /**
     * Remove an ad call and its cached ad from the cache.
     *
     * @param event carries the adCallId and a callback invoked with true if a cached ad is still available.
     */
    private fun handleDeactivateAdCall(event: AdCommand.Deactivate) {
        // The ID may be in any of the three sets, so all are cleared.
        val pending = adCallStore.removePending(event.adCallId)
        val cached = adCallStore.removeCached(event.adCallId)
        val shown = adCallStore.removeShown(event.adCallId)
        removeExpiryTimer(event.adCallId)

        if (pending != null) {
            removeAdCallTimeout(event.adCallId)
            adLoader.onAdRemoved(pending.adapter)
        }

        if (pending == null && cached == null && shown == null) {
            logDebug("deactivateAdCall: $logTag, adCallID not found (possibly already consumed)")
        }
        val best = retriever.selectBest(adCallStore.getCached())
        if (best != null) observeCachedAd(best)

        // Called on the actor before loading resumes. It reports whether any cached ad remains,
        // not whether this one was found.
        event.onProcessed(best != null)

        logDebug("deactivateAdCall will startNewLoad: $logTag")
        resumeLoading()
    }

    /**
     * Purge all ads that exceeded their eligibility window.
     */
    private fun handleExpiryCheck() {
        val purged = purgeExpiredAds()

        if (purged > 0) {
            logDebug("expiryCheck purged=$purged, will startNewLoad: $logTag")
            resumeLoading()
        }
    }

    /**
     * On notification timeout, forward a cached ad to the armed callback, or report a timeout miss.
     */
    private fun handleCacheCheck() {
        // Once the callback has fired, a late notification timeout has nothing to do.
        if (!cacheManager.isArmed) return

        // handleCachedAdLoad returns Unit, which is non-null, so the elvis branch runs only when
        // nothing is cached.
        retriever.selectBest(adCallStore.getCached())?.let {
            handleCachedAdLoad(it)
        } ?: cacheManager.dispatchFailed(FillResult.Timeout)
    }

    private fun handleReconfigure(event: AdCommand.Reconfigure) {
        if (destroyed) return
        configuration = event.configuration
        priceDiscovery = event.priceDiscovery
        adapterFactories = event.adapterFactories
        adCallStore.replacePool(configuration.adCalls)

        logDebug(
            "handleReconfigure: $logTag, adCalls=${configuration.adCalls.size}, " +
                "capacity=${configuration.cacheCapacity}, " +
                "maxConcurrent=${configuration.maxConcurrentAdCalls}, " +
                "timeoutGrace=${configuration.timeoutGrace.toSecondsString()}, " +
                "timeoutGraceSigma=${configuration.timeoutGraceSigma}, " +
                "timeoutGraceEmaFactor=${configuration.timeoutGraceEmaFactor}, " +
                "timeoutGraceEmaAlpha=${configuration.timeoutGraceEmaAlpha}, " +
                "timeoutGraceEmaMax=${configuration.timeoutGraceEmaMax.toSecondsString()}, " +
                "notificationTimeout=${configuration.notificationTimeout.toSecondsString()}, " +
                "noFill=${configuration.noFill}, updateOn=${configuration.updateOn}",
        )

        // The new configuration may allow more capacity or concurrency, so loading is retried.
        resumeLoading()
    }

    /**
     * Track foreground changes. On returning to the foreground, purge expired ads
     * and resume loading. Repeated events with the same state are ignored.
     */
    private fun handleForegroundChanged(event: AdCommand.ForegroundChanged) {
        if (destroyed) return
        val wasForeground = foreground
        // Repeated events with the same state leave everything unchanged. Going to the background
        // starts nothing, and pending calls keep running. The next startNewLoad then parks in
        // Backgrounded.
        if (wasForeground == event.isForeground) return
        foreground = event.isForeground
        logDebug("foregroundChanged: $logTag, isForeground=$foreground")
        if (foreground) {
            // Expiry timers may not have fired while in the background; purge before loading.
            purgeExpiredAds()
            if (state == AdState.Backgrounded) {
                state = AdState.Loading
            }
            // startNewLoad sets the final state itself.
            startNewLoad()
        }
    }

    /**
     * Start (or restart) the grace timer that holds back further loads; its duration
     * is the estimated timeout grace with optional jitter.
     */
    private fun startGraceTimer() {
        // Restarting replaces any running grace timer, so at most one exists.
        graceTimerJob?.cancel()
        val base = timeoutGraceEma.getTimeoutGrace(configuration)
        val fuzzedGrace = jitterGrace(base, configuration.timeoutGraceSigma)
        logDebug(
            "startGraceTimer: $logTag, duration=${fuzzedGrace.toFixedSeconds()}, " +
                "base=${base.toFixedSeconds()}, " +
                "configured=${configuration.timeoutGrace.toFixedSeconds()}, " +
                "sigma=${configuration.timeoutGraceSigma}, " +
                "emaFactor=${configuration.timeoutGraceEmaFactor}, " +
                "ema=${timeoutGraceEma.getEmaSecs(configuration)}s",
        )
        graceTimerJob = scope.launch {
            delay(fuzzedGrace)
            events.send(AdCommand.GraceExpired)
        }
    }

    // ======================== Internal - Core Logic ========================

    private fun handleMarkAdRevenue(event: AdCommand.MarkRevenue) {
        // PD record-back skip when updateOn says we don't feed the source.
        if (!configuration.updateOn.isNotRevenueOnly()) {
            logDebug(
                "markAdRevenue: $logTag, adCallID=${event.adCallId}, " +
                    "updateOn=${configuration.updateOn}, skipping PD update",
            )
            return
        }

        // Convert revenue to eCPM: the callback provides revenue,
        // price discovery needs eCPM.
        val ecpmPrice = event.revenue.takeIf { it.signum() > 0 }?.scaleUp()

        val price = adCallStore.getPrice(event.adCallId)
        if (price == null) {
            logWarning(
                "markAdRevenue: $logTag, adCallID=${event.adCallId} " +
                    "has no recorded requested price, ignoring",
            )
            return
        }

        logDebug(
            "markAdRevenue: $logTag, adCallID=${event.adCallId}, " +
                "requestedPrice=${price.toPlainOrNull()}, " +
                "revenueEcpm=${ecpmPrice.toPlainOrNull()}",
        )
        val capped = EcpmCapper.capPriceIfPresent(
            ecpmPrice,
            configuration.ecpmUpdateCap,
            event.adCallId,
            "revenue eCPM",
        )
        logEcpmClamp("markAdRevenue", "fillPrice", ecpmPrice, capped, event.adCallId, " before echoing to price discovery")
        priceDiscovery.reportResult(
            event.adCallId,
            price,
            AdResult2.Fill(capped),
        )
    }

    /** Move a cached ad into the shown slot, freeing its capacity for a replacement (see [markAdShown]). */
    private fun handleMarkAdShown(event: AdCommand.MarkShown) {
        if (adCallStore.markShown(event.adCallId) == null) {
            logDebug("markAdShown: $logTag, adCallID=${event.adCallId} not in cache (possibly already consumed), ignoring")
            return
        }
        // Shown ads do not expire, so their timer is dropped.
        removeExpiryTimer(event.adCallId)
        logDebug("markAdShown: $logTag, slot freed, not loading until close")
    }

    /**
     * Log when the eCPM update cap changed a value.
     */
    private fun logEcpmClamp(
        prefix: String,
        label: String,
        rawEcpm: BigDecimal?,
        cappedEcpm: BigDecimal?,
        adCallId: String,
        suffix: String = "",
    ) {
        // compareTo ignores scale, so 2.50 against 2.5 is not logged as clamped. A null on exactly
        // one side counts as a change.
        val clamped = when {
            rawEcpm == null || cappedEcpm == null -> rawEcpm != cappedEcpm
            else -> rawEcpm.compareTo(cappedEcpm) != 0
        }
        if (clamped) {
            logDebug(
                "$prefix: $logTag, adCallID=$adCallId, ecpmUpdateCap clamped $label " +
                    "${rawEcpm.toPlainOrNull()} -> ${cappedEcpm.toPlainOrNull()}$suffix",
            )
        }
    }

    /**
     * Purge expired cached ads and report them to [purgedAdObserver]. Returns count purged.
     */
    private fun purgeExpiredAds(): Int {
        val now = now()
        // The expired list is taken as a copy before any removal, and one timestamp is used for
        // all ages and expiry tests.
        val expired = adCallStore.getCached().filter { it.isExpired(now) }

        for (ad in expired) {
            adCallStore.removeCached(ad.adCall.id)
            removeExpiryTimer(ad.adCall.id)
            adLoader.onAdRemoved(ad.adapter)
            val ageMs = now - ad.cachedAtMillis
            logDebug(
                "adCachePurge: $logTag, adCallID=${ad.adCall.id}, " +
                    "ageMs=$ageMs, maxAge=${ad.adCall.maxAge.toSecondsString()}",
            )
            purgedAdObserver.onAdTimestamp(ad.adapter, ageMs)
        }
        return expired.size
    }

    /** Hand a cached ad to [cachedAdObserver]; its consume callback posts [AdCommand.CachedAdConsumed]. */
    private fun observeCachedAd(cached: CachedAd) {
        // The consume callback may run on any thread, so it only posts an event.
        cachedAdObserver.load(cached.adapter, cached.effectivePrice) {
            events.trySend(AdCommand.CachedAdConsumed(cached.adCall.id))
        }
    }

    /**
     * Report the best cached ad to [bestLoadedAdObserver] if its ad call differs from
     * the last one reported, or null when there is none.
     */
    private fun notifyBestLoadedAdChanged() {
        // After shutdown, null is reported once, so observers drop the last ad.
        val best = if (destroyed) null else retriever.selectBest(adCallStore.getCached())
        val newId = best?.adCall?.id
        // Changes are detected by ad call ID only.
        if (newId == lastBestLoadedAdCallId) return
        lastBestLoadedAdCallId = newId
        logDebug("bestLoadedAdChanged: $logTag, adCallID=${newId ?: "none"}")
        bestLoadedAdObserver.onBestLoadedAdChanged(best?.adapter?.adInfo)
    }

    /** A priced [adCall] ready to enqueue. */
    private data class Selection(
        val adCall: AdCall,
        val requestedPrice: BigDecimal,
        /** Floor price set on the loader. `null` when no floor is set. */
        val floorForLoader: BigDecimal?,
    )

    /**
     * Turn a price discovery pick into a [Selection], applying the floor rules of the
     * call type and the eCPM update cap.
     */
    private fun makeSelection(adCall: AdCall, price: BigDecimal): Selection {
        // AdMobPro calls skip floor rounding and capping.
        if (adCall.callType is CallType.AdMobPro) {
            // The price goes out uncapped and the loader gets no floor.
            return Selection(adCall, price, null)
        }

        val ecpmUpdateCap = configuration.ecpmUpdateCap

        // Dynamic calls get a rounded floor price for the loader.
        if (adCall.callType is CallType.Dynamic) {
            val mSFPT = configuration.minSettingFloorPriceThreshold
            val result = PriceFloorCalculator
                .requestPrice(price, effectiveFloorPrice, mSFPT)

            // result.requestedPrice, not price, is what price discovery later sees for this call.
            if (result.belowThreshold) {
                logDebug(
                    "makeSelection: $logTag, adCallID=${adCall.id}, " +
                        "price=${price.toPlainOrNull()} below " +
                        "mSFPT=${mSFPT.toPlainOrNull()}, not setting floor price " +
                        "on ad call, reporting price=0 to price discovery",
                )
            } else if (result.floorForLoader == null) {
                logDebug(
                    "makeSelection: $logTag, adCallID=${adCall.id}, " +
                        "price=${price.toPlainOrNull()} rounded to 0, " +
                        "not setting floor price on ad call",
                )
            } else if (result.requestedPrice.compareTo(price) != 0) {
                logDebug(
                    "makeSelection: $logTag, adCallID=${adCall.id}, " +
                        "floorPrice=${effectiveFloorPrice.toPlainOrNull()}, " +
                        "${price.toPlainOrNull()} -> ${result.requestedPrice.toPlainOrNull()}",
                )
            }

            val cappedPrice = pickPrice(
                result.requestedPrice,
                ecpmUpdateCap,
                adCall.id,
            )
            logEcpmClamp("makeSelection", "price", result.requestedPrice, cappedPrice, adCall.id)
            // When a floor is set, it equals the capped requested price, so the loader floor never
            // exceeds ecpmUpdateCap.
            val floor = if (result.floorForLoader != null) cappedPrice else null
            return Selection(adCall, cappedPrice, floor)
        }

        // Other call types: cap the price, set no floor on the loader.
        val cappedPrice = pickPrice(
            price,
            ecpmUpdateCap,
            adCall.id,
        )
        logEcpmClamp("makeSelection", "price", price, cappedPrice, adCall.id)
        return Selection(adCall, cappedPrice, null)
    }

    /** Ask price discovery for the next ad call and price; `null` if none is available. */
    private fun selectAdCall(context: PriceDiscoveryContext): Selection? {
        // Price discovery picks against the effective floor, so a null request floor acts as zero.
        val (adCall, price) = priceDiscovery.requestFloor(context, effectiveFloorPrice) ?: return null
        return makeSelection(adCall, price)
    }

    /**
     * Check storage, call [selectAdCall], and enqueue an ad call or fail.
     */
    private fun startNewLoad() {
        if (destroyed) return

        logDebug(
            "startNewLoad: $logTag, pendingAdCalls=${adCallStore.pendingCount}, " +
                "cachedAdCalls=${adCallStore.cachedCount}, " +
                "cachedAds=${adCallStore.describeCached()}, " +
                "storageCapacity=${configuration.cacheCapacity}, noFillStreaks=$noFillStreakSmall/$noFillStreakGeneric, " +
                "graceTimerActive=${graceTimerJob != null}",
        )

        // Each pass enqueues at most one call, and the gates are re-checked before the next pass.
        // Their order decides the resulting state. With a positive timeoutGrace, the first enqueue
        // starts the grace timer, so the loop stops in LoadingGrace after one call per grace
        // window. Otherwise it stops at capacity, at maxConcurrentAdCalls or on a no-fill streak.
        while (true) {
            if (!foreground) {
                logDebug("startNewLoad: $logTag, skipping, app backgrounded")
                state = AdState.Backgrounded; return
            }
            if (adCallStore.cachedCount >= configuration.cacheCapacity) {
                logDebug("startNewLoad: $logTag, skipping, storage at capacity")
                state = AdState.Sleeping; return
            }
            if (noFillStreakSmall >= configuration.noFill.sleepAfterNoFillsEpsilon ||
                noFillStreakGeneric >= configuration.noFill.sleepAfterNoFillsGeneric
            ) {
                logDebug(
                    "startNewLoad: $logTag, no-fill streaks exhausted " +
                        "(small=$noFillStreakSmall/${configuration.noFill.sleepAfterNoFillsEpsilon}, " +
                        "epsilon=${configuration.noFill.epsilon.toPlainOrNull()}, " +
                        "generic=$noFillStreakGeneric/${configuration.noFill.sleepAfterNoFillsGeneric})",
                )
                // A miss is sent only when nothing is cached. Otherwise a cached ad can still
                // satisfy the callback at notification timeout.
                if (cacheManager.isArmed && adCallStore.isCachedEmpty) {
                    cacheManager.dispatchFailed(noFillState ?: FillResult.NoFill)
                }
                state = AdState.Sleeping; return
            }
            if (graceTimerJob != null) {
                logDebug("startNewLoad: $logTag, skipping, grace timer active")
                state = AdState.LoadingGrace; return
            }
            if (adCallStore.pendingCount >= configuration.maxConcurrentAdCalls) {
                logDebug("startNewLoad: $logTag, skipping, max concurrent calls reached")
                state = AdState.Loading; return
            }

            val selected = selectAdCall(createPriceContext())
            if (selected == null) {
                logDebug("startNewLoad: $logTag, no ad call available")
                // Nothing to select: report a no-fill if the callback is waiting and nothing is cached.
                if (cacheManager.isArmed && adCallStore.isCachedEmpty) {
                    cacheManager.dispatchFailed(FillResult.NoFill)
                }
                state = AdState.Sleeping; return
            }

            logDebug("startNewLoad: $logTag, selected adCallID=${selected.adCall.id}, price=${selected.requestedPrice.toPlainOrNull()}")
            enqueueAdCall(selected)
            state = AdState.Loading
        }
    }

    /**
     * Convert a load failure to a [FillResult] for cache dispatch.
     */
    private fun FillResult2.toNoFillState(): FillResult = when (this) {
        FillResult2.NoFill -> FillResult.NoFill
        FillResult2.Timeout -> FillResult.Timeout
        is FillResult2.Error -> FillResult.Failed(this)
    }

    /**
     * Transition from [AdState.Sleeping] back to [AdState.Loading] and attempt a new load.
     */
    private fun resumeLoading() {
        if (destroyed) return
        if (state == AdState.Sleeping) {
            state = AdState.Loading
        }
        startNewLoad()
    }

    private fun removeAdCallTimeout(adCallId: String) {
        adCallTimeouts.remove(adCallId)?.cancel()
    }

    private fun removeExpiryTimer(adCallId: String) {
        expiryTimers.remove(adCallId)?.cancel()
    }

    private fun cancelGraceTimer() {
        logDebug("cancelGraceTimer: $logTag")
        graceTimerJob?.cancel()
        graceTimerJob = null
    }

    /**
     * Cap a price picked by price discovery at [ecpmUpdateCap].
     */
    private fun pickPrice(price: BigDecimal, ecpmUpdateCap: BigDecimal?, adCallId: String): BigDecimal {
        return EcpmCapper.capPrice(
            price,
            ecpmUpdateCap,
            adCallId,
            "price picked by price discovery",
        )
    }

    /**
     * Create an adapter and an [ActiveAdCall] for [selection], start its timers
     * and hand it to the loader.
     */
    private fun enqueueAdCall(selection: Selection) {
        val (adCall, requestedPrice, floorForLoader) = selection

        val adapterFactory = adapterFactories[adCall.id]
        val adapter = adapterFactory?.invoke()
        if (adapter == null) {
            logWarning("enqueueAdCall: $logTag, no adapter created for adCallID=${adCall.id}")
            // A missing adapter counts as a no-fill. This lets the streak gate end the loop in
            // startNewLoad when no factory produces an adapter, because the pending count does not
            // grow here.
            recordNoFill(requestedPrice)
            return
        }

        val active = ActiveAdCall(
            adCall = adCall,
            requestedPrice = requestedPrice,
            adapter = adapter,
        )
        adCallStore.acquire(active)

        startAdCallTimeout(adCall, adapter)

        if (configuration.timeoutGrace > Duration.ZERO) {
            startGraceTimer()
        }

        logDebug("enqueueAdCall: $logTag, adCallID=${adCall.id}, callType=${adCall.callType}, floorForLoader=$floorForLoader")

        adLoader.onRevenueReported(
            adapter,
            adCall,
            floorForLoader,
            LoaderCallback(),
            priceDiscovery.makeEventData(adCall.outputExt),
            floorPrice,
        )
    }

    /**
     * Start a per-ad-call timeout that sends [AdCommand.LoadResult] with [AdCommand.LoadOutcome.Timeout]
     * if the ad call does not complete within [AdCall.loadTimeout][AdCall.loadTimeout].
     */
    private fun startAdCallTimeout(adCall: AdCall, adapter: AdAdapter) {
        // Re-enqueueing an ID replaces its earlier timeout.
        adCallTimeouts[adCall.id]?.cancel()
        logDebug(
            "startAdCallTimeout: $logTag, adCallID=${adCall.id}, " +
                "duration=${adCall.loadTimeout.toSecondsString()}",
        )
        // The timeout is keyed by ID but carries this adapter. If it fires after a newer call with
        // the same ID was enqueued, the identity check in handleAdLoadResult drops it.
        adCallTimeouts[adCall.id] = scope.launch {
            delay(adCall.loadTimeout)
            events.send(
                AdCommand.LoadResult(
                    adCallId = adCall.id,
                    adapter = adapter,
                    outcome = AdCommand.LoadOutcome.Timeout,
                ),
            )
        }
    }

    /**
     * Start or reset an expiry timer for a cached ad.
     * The timer is set to fire 1ms before the ad's eligibility window expires,
     * triggering a [AdCommand.ExpiryCheck] event to purge expired ads.
     */
    private fun startExpiryTimer(cachedAd: CachedAd) {
        val adCallId = cachedAd.adCall.id
        val existingJob = expiryTimers[adCallId]
        existingJob?.cancel()

        // For example, a maxAge of 30 minutes fires at 29:59.999. A maxAge under 1 ms gives a
        // non-positive delay, which returns at once. The check purges by each cached ad's
        // isExpired at the moment it runs, covering every cached ad, not just this one.
        val expiryDelay = cachedAd.adCall.maxAge - 1.milliseconds

        expiryTimers[adCallId] = scope.launch {
            delay(expiryDelay)
            events.send(AdCommand.ExpiryCheck)
        }
    }

    private fun onGraceTimerExpired() {
        // Clearing the reference is what lets startNewLoad pass its grace gate.
        graceTimerJob = null
        if (state == AdState.LoadingGrace) state = AdState.Loading
        logDebug("startGraceTimer will startNewLoad: $logTag")
        startNewLoad()
    }

    /**
     * Record a show request in [ShowIntervalEstimator.recordShow] and log the
     * resulting interval, if any.
     */
    private fun logShowInterval() {
        val event = timeoutGraceEma.recordShow(
            configuration,
        ) ?: return
        val note = when {
            // Discarded intervals are logged but do not change the estimate.
            !event.discarded -> ""
            event.intervalSecs <= 0.0 -> ", clock did not advance, skipped"
            else -> ", over max, skipped"
        }
        logDebug("showInterval: $logTag, interval=${event.intervalSecs}s$note, ema=${event.emaSecs}s")
    }

    // ======================== Internal - Callback Types ========================

    /**
     * Receives ad load result callbacks.
     */
    private inner class LoaderCallback : AdLoadListener {
        override fun onAdLoaded(
            adCallId: String,
            adInfo: AdInfoRecord,
            fillPrice: BigDecimal?,
            adapter: AdAdapter,
        ) {
            // Loader callbacks may arrive on any thread; they only post to the actor.
            events.trySend(
                AdCommand.LoadResult(
                    adCallId, adapter, AdCommand.LoadOutcome.Loaded(adInfo, fillPrice),
                ),
            )
        }

        override fun onAdFailed(adCallId: String, error: FillResult2, adapter: AdAdapter) {
            events.trySend(
                AdCommand.LoadResult(
                    adCallId, adapter, AdCommand.LoadOutcome.Failed(error),
                ),
            )
        }
    }

    // ======================== Logging ========================

    private fun logDebug(msg: String) {
        YieldOptimizerLog.info("AdCacher", msg)
    }

    private fun logWarning(msg: String) {
        YieldOptimizerLog.debug("AdCacher", msg)
    }

    /**
     * Update the no-fill streaks.
     *
     * A no-fill with a price at or below [FillPolicy.epsilon] advances the small-price
     * streak; a no-fill at a higher (or unknown) price resets it.
     * Every no-fill advances the generic streak. Both streaks are reset by a
     * successful load and by [load].
     */
    private fun recordNoFill(price: BigDecimal?) {
        // Example with epsilon 0.01: no-fills at 0.005 then 0.008 give small=2, generic=2. A
        // following no-fill at 0.5 gives small=0, generic=3.
        noFillStreakGeneric++
        if (price != null && price <= configuration.noFill.epsilon) {
            noFillStreakSmall++
        } else {
            noFillStreakSmall = 0
        }
    }

    /** Build a [PriceDiscoveryContext] snapshot from [adCallStore] for price discovery queries. */
    private fun createPriceContext(): PriceDiscoveryContext {
        val context = adCallStore.snapshot()
        logDebug("makePriceDiscoveryContext: $logTag, context=$context")
        return context
    }
}
