/*
 * Loads and shows one fullscreen ad format across a set of mediation adapters, keeping one loaded
 * winner cached for showing. loadAd runs on the main thread through a chain of deny checks. It
 * then builds bidder and waterfall adapter lists from the sorted ad ids, checks connectivity, and
 * requests every bidder at once but waterfall adapters one at a time. Adapter callbacks mark each
 * side done, and checkAdRequestProcess then picks the highest-eCPM loaded adapter, unless a
 * generation-keyed timeout ends the cycle first with whatever has loaded. Consecutive failures
 * lengthen a capped exponential delay before failures are reported and, at a threshold, block
 * further loads. When a multi-unit coordinator is resolved for the ad type, load, show and most
 * adapter callbacks go to it instead.
 */
package com.drateno.mas.ad;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.drateno.mas.Yodo1Mas;
import com.drateno.mas.Yodo1MasLog;
import com.drateno.mas.analytics.Yodo1MasAnalyticsDedup;
import com.drateno.mas.analytics.Yodo1MasEventBuilder;
import com.drateno.mas.analytics.model.Yodo1MasAdRequestResultInfo;
import com.drateno.mas.error.Yodo1MasError;
import com.drateno.mas.helper.Yodo1MasHelper;
import com.drateno.mas.mediation.Yodo1MasAdapterBase;
import com.drateno.mas.multiunit.Yodo1MasMultiUnitCoordinator;
import com.drateno.mas.multiunit.Yodo1MasMultiUnitResolution;
import com.drateno.mas.network.Yodo1MasNetworkConnectivityChecker;
import com.drateno.mas.utils.Yodo1MasAdUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import broadcast.VastFullScreenRendererViewModel;

/**
 * Shared base for MAS fullscreen ad formats.
 *
 * <h3>Lifecycle</h3>
 * <ol>
 *   <li>{@link #loadAd(Activity)} — checks serving limits, cache, SDK init and config, then
 *       runs a network connectivity preflight and starts waterfall/bidder loading.
 *       Denied loads schedule a delayed failure callback.</li>
 *   <li>{@link #showAd(Activity)} — show phase. Requires a cached win adapter. Does
 *       <em>not</em> load on cache miss.</li>
 * </ol>
 *
 * <h3>Error codes</h3>
 * <ul>
 *   <li>{@code -600201}: show denied by the pre-show check</li>
 *   <li>{@code -600001}: no adapters or no ad config</li>
 *   <li>{@code -600205}: blocked by pacing/capping</li>
 *   <li>{@code -600206}: ad serving limited (20 consecutive failed requests)</li>
 *   <li>{@code -600202}: failed to load, load timeout or other load deny</li>
 *   <li>{@code -100000}: no network available</li>
 * </ul>
 */
public abstract class Yodo1MasFullScreenAd<A extends Yodo1MasAdAdapterBase> extends Yodo1MasAdBase {

    // ---- Constants ----

    private static final int MAX_RETRY_COUNT = 20;
    /**
     * Caps the backoff exponent, so the failure delay is 2^min(5, retryAttempt) seconds: 1 s at
     * zero failures, 2 s after one, and at most 32 s from five failures on.
     */
    private static final int MAX_RETRY_DELAY_EXPONENT = 5;
    /**
     * Foreground time a show session may stay open without a close before
     * handleShowWatchdogExpired reclaims it. The clock is paused while the app is in the
     * background.
     */
    private static final long SHOW_WATCHDOG_MS = 130_000L;
    /**
     * Used both as the warning text for a limited loadAd and as the message of the -600206 error
     * sent to the listener.
     */
    private static final String AD_SERVING_LIMITED_MESSAGE = "The ad serving is limited due to more than 20 consecutive failed requests during this session. Please relaunch the application to initiate the ad request again.";

    // ---- State ----

    /**
     * Bumped on every {@link #stopTimeoutTimer()}; a timeout task only acts if the generation
     * it captured is still current.
     */
    private volatile int timeoutGeneration;

    /**
     * One Timer thread per load timeout. startTimeoutTimer replaces it and stopTimeoutTimer
     * cancels it, so this object keeps at most one.
     */
    private Timer timer;
    private TimerTask timeoutCheckTimerTask;
    /**
     * Set together with reclaimedAdapter and reclaimedAdSessionId by armLateCloseDelivery after a
     * watchdog reclaim. consumeLateClose and clearLateCloseDelivery reset all three at once.
     */
    private boolean reclaimedAwaitingLateClose;
    @Nullable private A reclaimedAdapter;
    @Nullable private String reclaimedAdSessionId;
    /**
     * Created lazily by showWatchdog(), which also registers the app state listener that pauses
     * and resumes its clock.
     */
    @Nullable private Yodo1MasShowSessionWatchdog showWatchdog;
    @Nullable private Yodo1MasHelper.AppStateListener watchdogAppStateListener;
    protected String adPlacement;
    protected final String TAG = getClass().getSimpleName();
    /**
     * Consecutive failed loads. recordLoadSuccess resets it. It drives both the retry delay and
     * the serving-limit threshold.
     */
    protected int retryAttempt;
    /**
     * True from resetLoadCycleState until a winner is chosen or reset runs. It denies overlapping
     * loadAd calls and makes late timeout tasks and duplicate completion checks return early.
     */
    protected volatile boolean isLoading;
    /**
     * The two done flags must both be true before checkAdRequestProcess picks a winner. Each
     * starts true in the connectivity callback when its list is empty.
     */
    protected boolean isWaterfallAdRequestDone;
    protected boolean isBidderAdRequestDone;
    /**
     * Set when the load timeout fires. Later adapter callbacks are then ignored and no further
     * waterfall step is requested, until the next load cycle clears it.
     */
    protected boolean isRequstTimeout;
    /**
     * Set right after a show is handed to the adapter. While it stays set, handleAdapterLoad drops
     * load callbacks. reset clears it.
     */
    protected boolean hasShow;
    protected boolean isAdServingLimited;

    /**
     * True only while a load is deferred until the SDK-init broadcast arrives.
     */
    protected volatile boolean autoLoad;
    /**
     * Set on every main-thread loadAd call. determineDenyReasonForReady uses it to report
     * LoadNotTriggered.
     */
    protected volatile boolean loadTriggered;
    /**
     * Set by loadAndShowAd. checkAdRequestProcess shows the winner once and then clears it.
     */
    protected boolean autoShow;
    protected Activity activity;
    /**
     * Main-looper handler used for delayed failure reports, listener posts and re-posting showAd
     * calls made off the main thread.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The adapter chosen by getWinAdapterLogic for the current cycle. hasCachedAd and showAd
     * require it to still report loaded.
     */
    protected volatile A winAdapter;
    protected final List<A> waterfallAdapters = new ArrayList<>();
    protected final List<A> bidderAdapters = new ArrayList<>();
    /**
     * Index of the waterfall adapter now loading. Each waterfall load error advances it by one.
     */
    protected int curWaterfallIndex = 0;
    /**
     * Bidder responses of either kind, counted under this object's lock. When it equals
     * bidderAdapters.size(), the bidder side is done.
     */
    protected volatile int bidderResponsedNum = 0;
    /**
     * Highest positive eCPM among loaded bidders. Waterfall adapters priced at or below it are not
     * requested.
     */
    protected double bidderPrice;
    /** When true, a failed load is reported after the retry backoff delay; otherwise immediately. */
    public boolean autoDelayIfLoadFail = true;
    /**
     * Deny reason of the last denied load. It is cleared when a new cycle begins and reported by
     * determineDenyReasonForReady.
     */
    @Nullable protected String lastLoadFailureReason;

    // ---- Multi-unit (pool) support ----

    @Nullable
    private volatile Yodo1MasMultiUnitCoordinator<A> multiUnitCoordinator;
    /**
     * Set only once the SDK is initialised, so calls before init retry the resolution on a later
     * loadAd.
     */
    private boolean multiUnitChecked;
    /**
     * Bumped on each pool load and on destroy. A pending pool failure post compares against it and
     * drops itself if stale.
     */
    private int poolLoadGeneration;

    // ---- Broadcast receivers ----

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs the deferred load when the SDK-init broadcast arrives, then drops the pending
            // flag and unregisters this receiver.
            if (autoLoad) {
                loadAd(activity);
                autoLoad = false;
                VastFullScreenRendererViewModel.getInstance(context).unregisterReceiver(this);
            }
        }
    };

    /**
     * Marks a cycle in progress and clears adSessionId. Until the connectivity callback sets a new
     * id, adapter callbacks fail isAdapterInCurrentLoadSession.
     */
    private void resetLoadCycleState() {
        lastLoadFailureReason = null;
        isLoading = true;
        adSessionId = null;
    }

    // ---- Abstract methods (format-specific) ----

    @NonNull
    public abstract Yodo1Mas.AdType getAdType();

    /**
     * A null or empty result denies the load with NoAdapter (-600001), and the denial counts
     * toward the serving limit.
     */
    @Nullable
    public abstract List<Yodo1MasAdapterBase> getNetworkAdapters();

    /**
     * Ids from all adapters are merged and sorted by AdId's natural order. That order becomes the
     * order of the waterfall.
     */
    @NonNull
    public abstract List<Yodo1MasAdapterBase.AdId> getAdIds(Yodo1MasAdapterBase adapter);

    /**
     * A null result skips that ad id.
     */
    @Nullable
    public abstract A createFormatAdapter(Yodo1MasAdapterBase adapter, Yodo1MasAdapterBase.AdId adId);

    /**
     * Invoked through requestLoadOnAdapter, after the current adSessionId has been stamped on the
     * adapter.
     */
    public abstract void loadAdapter(A adapter, Activity activity);

    public abstract void showAdapter(A adapter, Activity activity);

    /**
     * Decides both whether an ad counts as cached and which adapters take part in winner
     * selection.
     */
    public abstract boolean isAdapterLoaded(A adapter);

    /**
     * Splits the created adapters into the parallel bidder list and the sequential waterfall list.
     */
    public abstract boolean isAdapterBidder(A adapter);

    /**
     * Zero or negative means no timeout timer is started for the cycle.
     */
    public abstract long getTimeoutMs();

    /**
     * Called once for each created adapter, before any load request.
     */
    public abstract void setAdapterCallback(A adapter);

    public abstract void setAdapterSessionId(A adapter, String sessionId);

    // ---- Format-specific listener notification ----

    public abstract void notifyListenerLoaded();

    /**
     * In single-unit mode this is always posted to the main handler, after stopTimeoutTimer and
     * reset have run.
     */
    public abstract void notifyListenerLoadFailed(Yodo1MasError error);

    public abstract void notifyListenerShowFailed(Yodo1MasError error);

    public abstract void notifyListenerOpened();

    public abstract void notifyListenerClicked();

    public abstract void notifyListenerClosed();

    // ---- Public API ----

    public boolean isLoaded() {
        // The volatile coordinator is read once, because destroy can null it. In pool mode no
        // ready-check event is tracked here.
        Yodo1MasMultiUnitCoordinator<A> coordinator = multiUnitCoordinator;
        if (coordinator != null && coordinator.isActive()) {
            return coordinator.isLoaded();
        }
        // Single-unit path: every call tracks an adReadyChecked event, subject to the analytics
        // dedup filter.
        boolean hasCachedAd = hasCachedAd();
        trackAdReadyChecked(hasCachedAd);
        return hasCachedAd;
    }

    /**
     * True only while a coordinator exists and reports itself active.
     */
    public final boolean isMultiUnitMode() {
        Yodo1MasMultiUnitCoordinator<A> coordinator = multiUnitCoordinator;
        return coordinator != null && coordinator.isActive();
    }

    @Deprecated
    public void loadAndShowAd(@NonNull Activity activity) {
        loadAndShowAd(activity, null);
    }

    @Deprecated
    public void loadAndShowAd(@NonNull Activity activity, @Nullable String placement) {
        // Placement and autoShow are set before loading. The show itself happens in
        // checkAdRequestProcess once a winner is chosen.
        adPlacement = placement;
        autoShow = true;
        loadAd(activity);
    }

    /**
     * Public entry point: must run on the main thread so {@link #loadTriggered} and state stay coherent.
     * Calls from other threads are rejected with an error log.
     */
    public void loadAd(@NonNull Activity activity) {
        // Calls from other threads only log an error; nothing is loaded and no listener is called.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            loadTriggered = true;
            this.activity = activity;
            // Cache state is captured once, before any deny, and reported in every adLoadCalled
            // event of this call.
            boolean hasCachedAdBeforeDeny = hasCachedAd();
            // Checked before pool mode, so a limited format denies loads in multi-unit mode too.
            // The failure is reported after the backoff delay, and AdServingLimited itself does
            // not add to retryAttempt.
            if (isAdServingLimited) {
                Yodo1MasLog.w(TAG, "loadAd denied — " + AD_SERVING_LIMITED_MESSAGE);
                trackAdLoadCalledIfNeeded(hasCachedAdBeforeDeny, false, "AdServingLimited");
                scheduleFailWithDenyReason("AdServingLimited", loadErrorForDenyReason("AdServingLimited"));
                return;
            }
            // Once a coordinator is active, the whole load goes to it. The generation bump
            // invalidates any pool failure posted by an earlier call.
            if (resolveMultiUnitIfNeeded()) {
                autoLoad = false;
                poolLoadGeneration++;
                multiUnitCoordinator.loadAd(activity);
                return;
            }
            // An overlapping call is only tracked; the listener gets no callback.
            if (isLoading) {
                Yodo1MasLog.w(TAG, String.format("loadAd denied — %s: a load is already in progress",
                        "Loading"));
                trackAdLoadCalledIfNeeded(hasCachedAdBeforeDeny, false, "Loading");
                return;
            }
            // With an ad already cached, no request is made. notifyListenerLoaded fires only when
            // the dedup filter lets the event be tracked, so repeated calls in one session do not
            // repeat the callback.
            if (hasCachedAdBeforeDeny) {
                Yodo1MasLog.d(TAG, String.format("loadAd skipped — %s: cached ad ready, notifying delegate",
                        "SkipDueToCachedAd"));
                if (trackAdLoadCalledIfNeeded(hasCachedAdBeforeDeny, false,
                        "SkipDueToCachedAd")) {
                    notifyListenerLoaded();
                }
                return;
            }
            this.activity = activity;
            // SDK not initialised: the load is deferred by registering for action_sdk_initialized
            // through VastFullScreenRendererViewModel, and the receiver above calls loadAd again.
            if (!Yodo1MasHelper.getInstance().isInit()) {
                Yodo1MasLog.d(TAG, String.format("loadAd deferred — %s: SDK not ready, will retry on init completion",
                        "SdkNotReady"));
                trackAdLoadCalledIfNeeded(hasCachedAdBeforeDeny, false, "SdkNotReady");
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("action_sdk_initialized");
                VastFullScreenRendererViewModel.getInstance(activity).registerReceiver(broadcastReceiver, intentFilter);
                autoLoad = true;
                return;
            }
            autoLoad = false;
            // From here isLoading is true. Each deny below goes through handleLoadDenyFailure,
            // whose scheduled failure calls reset to clear it.
            resetLoadCycleState();

            List<Yodo1MasAdapterBase> networkAdapters = getNetworkAdapters();
            if (networkAdapters == null || networkAdapters.isEmpty()) {
                handleLoadDenyFailure(hasCachedAdBeforeDeny, "NoAdapter");
                return;
            }
            // Subclass hook. A returned reason is mapped by loadErrorForDenyReason; for example,
            // DailyCapped becomes -600205 and counts toward the limit.
            String preLoadError = onPreLoadCheck();
            if (preLoadError != null) {
                handleLoadDenyFailure(hasCachedAdBeforeDeny, preLoadError);
                return;
            }

            ArrayList<Yodo1MasAdapterBase.AdId> allAdIds = new ArrayList<>();
            for (Yodo1MasAdapterBase adapter : networkAdapters) {
                allAdIds.addAll(getAdIds(adapter));
            }
            // Sorting before the split keeps both lists in sorted order, so waterfall index 0 is
            // the first id in that order.
            Collections.sort(allAdIds);

            waterfallAdapters.clear();
            bidderAdapters.clear();
            for (Yodo1MasAdapterBase.AdId adId : allAdIds) {
                // Ids whose network has no registered adapter are skipped silently.
                Yodo1MasAdapterBase baseAdapter = Yodo1MasHelper.getInstance().getAdapter(adId.networkName);
                if (baseAdapter == null) continue;
                A adapter = createFormatAdapter(baseAdapter, adId);
                if (adapter == null) continue;
                setAdapterCallback(adapter);
                if (isAdapterBidder(adapter)) {
                    bidderAdapters.add(adapter);
                } else {
                    waterfallAdapters.add(adapter);
                }
            }

            // Network adapters existed, but no format adapter could be built from their ids, which
            // is reported as NoAdConfig.
            if (waterfallAdapters.isEmpty() && bidderAdapters.isEmpty()) {
                handleLoadDenyFailure(hasCachedAdBeforeDeny, "NoAdConfig");
                return;
            }
            Yodo1MasLog.d(TAG, "loadAd — all pre-checks passed, checking connectivity");

            // Per-cycle progress is reset before the asynchronous connectivity check, so the
            // callback starts from a clean waterfall position and bidder count.
            isRequstTimeout = false;
            curWaterfallIndex = 0;
            bidderResponsedNum = 0;

            // An unreachable result denies the load with NoNetwork (-100000, counted toward the
            // limit). A timed-out check still proceeds.
            Yodo1MasNetworkConnectivityChecker.getInstance().check(activity, connectivity -> {
                if ("unreachable".equals(connectivity)) {
                    Yodo1MasLog.w(TAG, "loadAd aborted — no network available");
                    handleLoadDenyFailure(hasCachedAdBeforeDeny, "NoNetwork");
                    return;
                }
                if ("timeout".equals(connectivity)) {
                    Yodo1MasLog.d(TAG, "connectivity check timed out, proceeding anyway");
                }

                // The only place a load session id is created. requestLoadOnAdapter stamps it on
                // each adapter, and callbacks are matched against it.
                adSessionId = UUID.randomUUID().toString();
                trackAdLoadCalledIfNeeded(hasCachedAdBeforeDeny, true, null);

                initAdRequestTrackData(getAdType(), adSessionId);
                if (adRequestTrackData != null) {
                    adRequestTrackData.networkConnectivity = connectivity;
                }
                // An empty side counts as done, so a bidder-only or waterfall-only setup can
                // finish on the other side alone.
                isWaterfallAdRequestDone = waterfallAdapters.size() == 0;
                isBidderAdRequestDone = bidderAdapters.size() == 0;

                // The timer starts before the first request, so the timeout covers the whole
                // cycle.
                long timeoutMs = getTimeoutMs();
                if (timeoutMs > 0) {
                    startTimeoutTimer(timeoutMs);
                }

                // The waterfall starts at index 0 only; later indices are requested from
                // handleAdapterLoadError. Every bidder is requested right away.
                if (waterfallAdapters.size() > 0) {
                    A bAdapter = waterfallAdapters.get(curWaterfallIndex);
                    if (bAdapter != null) {
                        requestLoadOnAdapter(bAdapter, activity);
                    }
                }
                for (A bAdapter : bidderAdapters) {
                    if (bAdapter == null) continue;
                    requestLoadOnAdapter(bAdapter, activity);
                }
            });
        } else {
            Yodo1MasLog.e(TAG, "loadAd must be called on the main UI thread.");
        }
    }

    /**
     * Override from subclasses to apply pre-check logic before loading.
     *
     * <p>Return a deny reason to abort loading, or null to proceed.</p>
     *
     * @return null to proceed, or a deny reason string
     */
    @Nullable
    public String onPreLoadCheck() {
        // The default allows every load.
        return null;
    }

    /**
     * Override from subclasses to apply pre-check logic before showing.
     *
     * <p>Return a deny reason to abort showing, or null to proceed.</p>
     *
     * @return null to proceed, or a deny reason string
     */
    @Nullable
    public String onPreShowCheck() {
        // The default allows every show.
        return null;
    }

    /**
     * Called after the ad has been handed to the adapter for showing.
     */
    public void onShowSuccess() {
    }

    /**
     * Show cached ad. Does NOT load on cache miss.
     */
    public void showAd(@NonNull Activity activity) {
        showAd(activity, null, null);
    }

    public void showAd(@NonNull Activity activity, @Nullable String placement) {
        showAd(activity, placement, null);
    }

    public void showAd(@NonNull Activity activity, @Nullable String placement, @Nullable String customData) {
        // An off-main call is re-posted to the main looper with the same arguments.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(() -> showAd(activity, placement, customData));
            return;
        }
        this.activity = activity;
        // In pool mode the coordinator handles the whole show, including tracking.
        if (isMultiUnitMode()) {
            multiUnitCoordinator.showAd(activity, placement, customData);
            return;
        }
        boolean hasCachedAd = hasCachedAd();
        String denyReason = onPreShowCheck();
        // A pre-show deny is tracked and reported through the show-failed listener as -600201.
        if (denyReason != null) {
            trackAdShowCalled(hasCachedAd, false, denyReason);
            notifyListenerShowFailed(new Yodo1MasError(
                    -600201,
                    TAG + ":{Ad show denied: " + denyReason + "}"
            ));
            return;
        }
        // No adapters from any load: only the call is tracked, and the listener gets no callback.
        if (waterfallAdapters.isEmpty() && bidderAdapters.isEmpty()) {
            trackAdShowCalled(false, false, "NoCachedAd");
            // No adapters from a load — only the call is tracked
            return;
        }
        this.adPlacement = placement;
        this.activity = activity;
        // The winner must still report loaded at show time; otherwise the call is only tracked as
        // NoCachedAd.
        if (winAdapter != null && isAdapterLoaded(winAdapter)) {
            winAdapter.placement = adPlacement;
            winAdapter.customData = customData;
            trackAdShowCalled(true, true, null);
            // For advert codes selected by Yodo1MasAdUtil, revenue is called back before the
            // adapter shows.
            if (shouldCallbackPayRevenueBeforeShow(winAdapter)) {
                winAdapter.callbackPayRevenue();
            }
            // The watchdog session begins before the adapter shows, so its clock covers the whole
            // show.
            startShowWatchdogInternal();
            showAdapter(winAdapter, activity);
            // Set after the handoff; later load callbacks are ignored until close, show error or
            // reclaim runs reset.
            hasShow = true;
            onShowSuccess();
        } else {
            trackAdShowCalled(false, false, "NoCachedAd");
        }
    }

    /**
     * Returns true when a loaded ad is cached.
     *
     * <p>Priority: multi-unit coordinator if active, then single-unit winAdapter check.</p>
     */
    public boolean hasCachedAd() {
        Yodo1MasMultiUnitCoordinator<A> coordinator = multiUnitCoordinator;
        if (coordinator != null && coordinator.isActive()) {
            return coordinator.hasCachedAd();
        }
        A currentWinAdapter = winAdapter;
        // The volatile winner is read once into a local, so the null check and the loaded check
        // see the same adapter.
        return currentWinAdapter != null && isAdapterLoaded(currentWinAdapter);
    }

    /**
     * Reset load/show state flags for a fresh loadAd cycle.
     *
     * <p>Unregisters the SDK-init receiver if a deferred load is still pending.</p>
     */
    public void reset() {
        // The receiver is unregistered only while a deferred load is pending and an activity is
        // known. Exceptions from unregistering are ignored.
        if (autoLoad && activity != null) {
            try {
                VastFullScreenRendererViewModel.getInstance(activity)
                        .unregisterReceiver(broadcastReceiver);
            } catch (Exception e) {
                // Receiver was not registered — safe to ignore.
            }
        }
        // Clears per-cycle load and show state, including winAdapter, so hasCachedAd is false
        // afterwards in single-unit mode. retryAttempt, isAdServingLimited and the adapter lists
        // are kept.
        loadTriggered = false;
        isLoading = false;
        autoLoad = false;
        hasShow = false;
        autoShow = false;
        curWaterfallIndex = 0;
        bidderResponsedNum = 0;
        isWaterfallAdRequestDone = false;
        isBidderAdRequestDone = false;
        winAdapter = null;
        bidderPrice = 0;
        adSessionId = null;
    }

    /**
     * A successful load clears the consecutive count and lifts the serving limit.
     */
    public void recordLoadSuccess() {
        retryAttempt = 0;
        isAdServingLimited = false;
    }

    /**
     * The limit turns on at the twentieth consecutive failure: after 19 failures the count is 19,
     * and the next one makes it 20.
     */
    public void recordLoadFailure() {
        retryAttempt++;
        if (retryAttempt >= MAX_RETRY_COUNT) {
            isAdServingLimited = true;
        }
    }

    /**
     * Deny reasons that count toward the consecutive-failure limit of the serving-limited state.
     */
    private boolean shouldRecordFailureForDenyReason(@Nullable String denyReason) {
        // Only these five reasons count. AdServingLimited, Loading and any other subclass reason
        // are reported without adding to retryAttempt.
        return "NoAdapter".equals(denyReason)
                || "NoAdConfig".equals(denyReason)
            || "NoNetwork".equals(denyReason)
            || "DailyCapped".equals(denyReason)
            || "FrequencyCapped".equals(denyReason);
    }

    // ---- Internal logic ----

    /**
     * Maps an internal load deny reason to the public {@link Yodo1MasError} reported to listeners.
     */
    @NonNull
    public Yodo1MasError loadErrorForDenyReason(@NonNull String denyReason) {
        // Reasons not listed below fall back to -600202 with the reason appended to the message.
        if ("AdServingLimited".equals(denyReason)) {
            return new Yodo1MasError(
                    -600206,
                    AD_SERVING_LIMITED_MESSAGE
            );
        }
        if ("NoAdapter".equals(denyReason)) {
            return new Yodo1MasError(
                    -600001,
                    "ad adapters is null"
            );
        }
        if ("NoAdConfig".equals(denyReason)) {
            return new Yodo1MasError(
                    -600001,
                    "Ad config error. Please clear the config cache or contact MAS support team to update it."
            );
        }
        if ("DailyCapped".equals(denyReason)
                || "FrequencyCapped".equals(denyReason)) {
            return new Yodo1MasError(
                    -600205,
                    "Ad requests are blocked by MAS capping/pacing feature"
            );
        }
        if ("NoNetwork".equals(denyReason)) {
            return new Yodo1MasError(-100000, "No network available");
        }
        return new Yodo1MasError(-600202, "Ad load denied: " + denyReason);
    }

    /**
     * Delayed load-failure dispatch for a denied load.
     *
     * <p>Records the failure when the deny reason counts toward the serving limit, then reports
     * the failure after the retry backoff delay (through the pool path in multi-unit mode).</p>
     */
    public void scheduleFailWithDenyReason(@Nullable String denyReason,
                                           Yodo1MasError error) {
        // Counting happens before the delay is computed, so the failure being reported already
        // lengthens its own delay: from 0 to 1 failures gives 2 s.
        if (shouldRecordFailureForDenyReason(denyReason)) {
            recordLoadFailure();
        }
        // Pool mode uses the generation-guarded path instead of resetting single-unit state.
        if (isMultiUnitMode()) {
            schedulePoolLoadFailure(error);
            return;
        }
        // Single-unit: after the delay, the failure handler stops the timer, resets state and
        // posts the listener callback.
        handler.postDelayed(() -> handleAdFailedToLoadEventNoTrack(error), currentRetryDelayMs());
    }

    public void schedulePoolLoadFailure(@NonNull Yodo1MasError error) {
        // Generation and coordinator are captured now. A newer pool load, a destroy or a replaced
        // coordinator before the delay ends drops this report.
        final int generation = poolLoadGeneration;
        final Yodo1MasMultiUnitCoordinator<A> coordinator = multiUnitCoordinator;
        handler.postDelayed(() -> {
            if (generation != poolLoadGeneration || coordinator == null
                    || coordinator != multiUnitCoordinator) {
                return;
            }
            // The listener is notified only while the coordinator is still active and not showing.
            // The single-unit fields are cleared first.
            if (coordinator.isActive() && !coordinator.isShowing()) {
                hasShow = false;
                autoShow = false;
                winAdapter = null;
                isLoading = false;
                notifyListenerLoadFailed(error);
            }
        }, currentRetryDelayMs());
    }

    private long currentRetryDelayMs() {
        // For example, retryAttempt 3 gives 2^3 = 8 s, and retryAttempt 7 is capped at exponent 5,
        // giving 32 s.
        int exponent = Math.min(MAX_RETRY_DELAY_EXPONENT, retryAttempt);
        return TimeUnit.SECONDS.toMillis((long) Math.pow(2.0, exponent));
    }

    /**
     * Tracks the failed request and counts the failure, then reports it after a delay computed
     * from the new count.
     */
    private void delayHandleAdFailedToLoadEvent(A adapter, Yodo1MasError error) {
        trackAdRequestV2(adapter, error);
        recordLoadFailure();
        handler.postDelayed(() -> handleAdFailedToLoadEventNoTrack(error), currentRetryDelayMs());
    }

    private void startTimeoutTimer(long timeoutMs) {
        // Stopping first bumps the generation, so any earlier task is stale even if it is already
        // running.
        stopTimeoutTimer();
        // Captured after the bump, so this task is current until the next stopTimeoutTimer call.
        final int generation = timeoutGeneration;
        timeoutCheckTimerTask = new TimerTask() {
            @Override
            public void run() {
                handleTimeout(generation);
            }
        };
        // The task runs on this timer's thread, so handleTimeout moves the real work to the main
        // thread.
        timer = new Timer("mas-fullscreen-load-timeout");
        timer.schedule(timeoutCheckTimerTask, timeoutMs);
    }

    private void stopTimeoutTimer() {
        // The generation bump is what invalidates a task; cancel cannot stop one that has already
        // started.
        timeoutGeneration++;
        if (timeoutCheckTimerTask != null) {
            timeoutCheckTimerTask.cancel();
            timeoutCheckTimerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * @param generation {@link #timeoutGeneration} when the timer was started; ignore if stale
     *                   (timer left running after a cache hit, cancel, or a newer load).
     */
    private void handleTimeout(int generation) {
        // Checked here on the timer thread and again inside the task on the main thread, since a
        // stop can happen in between.
        if (generation != timeoutGeneration) {
            return;
        }
        // The cycle already finished, so the timer is only cleaned up.
        if (!isLoading) {
            stopTimeoutTimer();
            return;
        }
        Runnable task = () -> {
            if (generation != timeoutGeneration || !isLoading) {
                return;
            }
            // Marked before choosing a winner, so adapter callbacks that arrive later are ignored.
            isRequstTimeout = true;
            stopTimeoutTimer();
            // Whatever has loaded by the deadline can still win. With none, "Ad load timeout"
            // (-600202) is reported at once, without backoff or counting.
            winAdapter = getWinAdapterLogic(bidderAdapters, waterfallAdapters);
            if (winAdapter != null) {
                handleAdLoadedEvent();
            } else {
                handleAdFailedToLoadEvent(winAdapter, new Yodo1MasError(
                        -600202,
                        "Ad load timeout"
                ));
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
    }

    /**
     * The caller passes the already-advanced index and checks that it is in range.
     */
    public void nextNetworkAdapterLoad(int curIndex) {
        if (waterfallAdapters.size() == 0) {
            return;
        }
        A baseAdapter = waterfallAdapters.get(curIndex);
        if (baseAdapter == null) {
            return;
        }
        // Price floor: with a bidder loaded at 5.0 and the next waterfall eCPM at 4.0, the
        // waterfall stops here and is marked done. The caller's checkAdRequestProcess then picks
        // among the loaded adapters.
        if (bidderPrice > 0 && baseAdapter.getEcpm() <= bidderPrice) {
            isWaterfallAdRequestDone = true;
            return;
        }
        // Once the timeout has fired, no further waterfall adapter is requested.
        if (isRequstTimeout) {
            return;
        }

        // Callbacks may arrive off the main thread, so the request moves to the UI thread.
        // Off-main with no activity, nothing is requested.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            requestLoadOnAdapter(baseAdapter, activity);
        } else if (activity != null) {
            activity.runOnUiThread(() -> {
                requestLoadOnAdapter(baseAdapter, activity);
            });
        }
    }

    public void requestLoadOnAdapter(A adapter, Activity activity) {
        // The session id is stamped before loading, so this adapter's callbacks match the current
        // cycle.
        setAdapterSessionId(adapter, adSessionId);
        loadAdapter(adapter, activity);
    }

    /**
     * Both ids must be non-empty and equal. Callbacks from an earlier cycle, or from before the
     * connectivity callback set an id, fail this check.
     */
    private boolean isAdapterInCurrentLoadSession(A adapter) {
        return adapter != null
                && !TextUtils.isEmpty(adSessionId)
                && !TextUtils.isEmpty(adapter.adSessionId)
                && TextUtils.equals(adSessionId, adapter.adSessionId);
    }

    /**
     * Only logs the ignored callback with both session ids; no state changes.
     */
    private void logIgnoredAdapterCallback(A adapter, boolean success,
                                           @Nullable Yodo1MasError error, String reason) {
        String adapterName = adapter != null ? adapter.getClass().getSimpleName() : "(null)";
        String adUnitId = adapter != null && adapter.getAdUnitId() != null
                ? adapter.getAdUnitId() : "(nil)";
        String formatSessionId = adSessionId != null ? adSessionId : "(nil)";
        String adapterSessionId = adapter != null && adapter.adSessionId != null
                ? adapter.adSessionId : "(nil)";
        String errCode = error != null ? String.valueOf(error.getCode()) : "nil";
        Yodo1MasLog.d(TAG, String.format("%s: ignoring adapter callback — %s "
                        + "(adapter=%s unit=%s formatSession=%s adapterSession=%s success=%s err=%s)",
                TAG, reason, adapterName, adUnitId, formatSessionId, adapterSessionId,
                success, errCode));
    }

    /**
     * Collects loaded bidders, then loaded waterfall adapters, and sorts them by eCPM, highest
     * first. Collections.sort is stable, so equal prices keep bidders first. Example: A 3.0, B
     * 5.0, C 1.0 loaded gives B the win; A and C get notifyLoss(5.0, B's code, 102), and B gets
     * notifyWin(3.0, A's code). A single loaded adapter wins with no notifications; none gives
     * null.
     */
    private A getWinAdapterLogic(List<A> bidderAdapters, List<A> waterfallAdapters) {
        A winAdapter = null;

        List<A> totalAdapters = new ArrayList<>();
        for (A ba : bidderAdapters) {
            if (ba != null && isAdapterLoaded(ba)) {
                totalAdapters.add(ba);
            }
        }
        for (A ba : waterfallAdapters) {
            if (ba != null && isAdapterLoaded(ba)) {
                totalAdapters.add(ba);
            }
        }

        if (totalAdapters.size() > 1) {
            Collections.sort(totalAdapters, (o1, o2) -> {
                double ecpm1 = o1.getEcpm();
                double ecpm2 = o2.getEcpm();
                return Double.compare(ecpm2, ecpm1);
            });

            winAdapter = totalAdapters.get(0);
            A secondAdapter = totalAdapters.size() > 1 ? totalAdapters.get(1) : null;
            for (int i = 1; i < totalAdapters.size(); i++) {
                totalAdapters.get(i).notifyLoss(winAdapter.getEcpm(), winAdapter.advertCode, 102);
            }
            if (secondAdapter != null) {
                winAdapter.notifyWin(secondAdapter.getEcpm(), secondAdapter.advertCode);
            }
        } else if (totalAdapters.size() == 1) {
            winAdapter = totalAdapters.get(0);
        }

        return winAdapter;
    }

    /**
     * Whether revenue is called back before {@link #showAdapter}, decided by the adapter's advert code.
     */
    public boolean shouldCallbackPayRevenueBeforeShow(A winAdapter) {
        // Decided from the winner's advert code by Yodo1MasAdUtil.
        return Yodo1MasAdUtil.shouldCallbackPayRevenueBeforeShow(winAdapter.advertCode);
    }

    /**
     * Ends the watchdog session, drops any owed late close and the app state listener, then
     * detaches the coordinator before destroying it. The generation bump makes pending pool
     * failures drop. Finally resets state, stops the timer and destroys every adapter in both
     * lists.
     */
    public void destroy() {
        cancelShowWatchdogInternal();
        clearLateCloseDelivery();
        unregisterWatchdogAppStateListener();
        Yodo1MasMultiUnitCoordinator<A> coordinator = multiUnitCoordinator;
        multiUnitCoordinator = null;
        multiUnitChecked = false;
        poolLoadGeneration++;
        if (coordinator != null) {
            coordinator.destroy();
        }
        reset();
        stopTimeoutTimer();
        for (A adapter : waterfallAdapters) {
            adapter.destroy();
        }
        for (A adapter : bidderAdapters) {
            adapter.destroy();
        }
    }

    /**
     * Non-positive prices are ignored and the highest seen price is kept, so a zero-price bidder
     * never sets a waterfall floor.
     */
    private void updateBidderPrice(double price) {
        if (price <= 0) {
            return;
        }
        if (price > bidderPrice) {
            bidderPrice = price;
        }
    }

    /**
     * A winner clears the failure streak and the limit, ends loading and stops the timer before
     * the loaded callback runs on the main thread.
     */
    private void handleAdLoadedEvent() {
        recordLoadSuccess();
        isLoading = false;
        trackAdRequestV2(winAdapter, null);
        stopTimeoutTimer();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notifyListenerLoaded();
        } else if (activity != null) {
            activity.runOnUiThread(this::notifyListenerLoaded);
        }
    }

    /**
     * Adapter load-error callback. In multi-unit mode the coordinator handles it; otherwise the
     * next waterfall adapter is tried.
     */
    public void handleAdapterLoadError(A adapter, Yodo1MasError error) {
        // In pool mode the coordinator owns load errors.
        if (isMultiUnitMode()) {
            multiUnitCoordinator.handleAdapterLoadError(adapter, error);
            return;
        }
        // The timeout already ended this cycle.
        if (isRequstTimeout) {
            logIgnoredAdapterCallback(adapter, false, error, "load timed out first");
            return;
        }
        if (!isAdapterInCurrentLoadSession(adapter)) {
            logIgnoredAdapterCallback(adapter, false, error, "adSession mismatch");
            return;
        }

        // Bidder errors count toward bidder completion under the same lock that handleAdapterLoad
        // and checkAdRequestProcess use.
        if (isAdapterBidder(adapter)) {
            synchronized (this) {
                bidderResponsedNum++;
                if (bidderResponsedNum == bidderAdapters.size()) {
                    isBidderAdRequestDone = true;
                }
            }
        } else {
            // A waterfall error moves to the next adapter. With three adapters, an error at index
            // 2 makes the index 3, which is past the end, so the waterfall is marked done.
            curWaterfallIndex += 1;
            if (curWaterfallIndex <= waterfallAdapters.size() - 1) {
                nextNetworkAdapterLoad(curWaterfallIndex);
            } else {
                isWaterfallAdRequestDone = true;
            }
        }
        // Evaluated after every callback; it only finishes the cycle once both sides are done.
        checkAdRequestProcess(adapter.adRequestResult);
    }

    public void handleAdapterLoad(A adapter) {
        if (isMultiUnitMode()) {
            multiUnitCoordinator.handleAdapterLoad(adapter);
            return;
        }
        // A load arriving after a show has started is dropped.
        if (hasShow) {
            return;
        }
        if (isRequstTimeout) {
            logIgnoredAdapterCallback(adapter, true, null, "load timed out first");
            return;
        }
        if (!isAdapterInCurrentLoadSession(adapter)) {
            logIgnoredAdapterCallback(adapter, true, null, "adSession mismatch");
            return;
        }

        if (isAdapterBidder(adapter)) {
            synchronized (this) {
                bidderResponsedNum++;

                if (bidderResponsedNum == bidderAdapters.size()) {
                    isBidderAdRequestDone = true;
                }

                updateBidderPrice(adapter.getEcpm());
            }
        } else {
            // The first waterfall load ends the waterfall side, so later waterfall adapters are
            // never requested.
            isWaterfallAdRequestDone = true;
        }
        checkAdRequestProcess(adapter.adRequestResult);
    }

    /**
     * Request tracking data is updated on every callback, even when the cycle is not yet complete.
     */
    private void checkAdRequestProcess(Yodo1MasAdRequestResultInfo resultInfo) {
        updateAdRequestTrackData(resultInfo);
        if (isWaterfallAdRequestDone && isBidderAdRequestDone) {
            // Completion is decided under the lock, so only one callback picks the winner.
            synchronized (this) {
                // isLoading is false when another callback or the timeout has already finished the
                // cycle, so only one caller gets past this point.
                if (!isLoading) {
                    return;
                }
                stopTimeoutTimer();
                winAdapter = getWinAdapterLogic(bidderAdapters, waterfallAdapters);
                // With no winner, isLoading stays true until the failure path calls reset.
                if (winAdapter != null) {
                    isLoading = false;
                }
            }
            if (winAdapter != null) {
                handleAdLoadedEvent();
                // autoShow is consumed once, so a later load does not show again by itself.
                if (autoShow) {
                    if (activity != null) {
                        showAd(activity);
                    }
                    autoShow = false;
                }
            } else {
                // By default failures wait out the backoff delay and count toward the limit;
                // otherwise they are reported at once without counting.
                if (autoDelayIfLoadFail) {
                    delayHandleAdFailedToLoadEvent(winAdapter, new Yodo1MasError(
                            -600202,
                            "Ad load failed"
                    ));
                } else {
                    handleAdFailedToLoadEvent(winAdapter, new Yodo1MasError(
                            -600202,
                            "Ad load failed"
                    ));
                }
            }
        }
    }

    /**
     * Logs the deny, keeps the reason for ready checks, tracks the call, then schedules the mapped
     * error.
     */
    private void handleLoadDenyFailure(boolean hasCachedAd, @NonNull String denyReason) {
        logLoadDenied(denyReason);
        lastLoadFailureReason = denyReason;
        trackAdLoadCalledIfNeeded(hasCachedAd, false, denyReason);
        Yodo1MasError error = loadErrorForDenyReason(denyReason);
        if (error != null) {
            scheduleFailWithDenyReason(denyReason, error);
        }
    }

    private void handleAdFailedToLoadEvent(A adapter, Yodo1MasError error) {
        trackAdRequestV2(adapter, error);
        handleAdFailedToLoadEventNoTrack(error);
    }

    /**
     * The timer is stopped and state reset before the post, so the listener sees a clean state and
     * can call loadAd again.
     */
    private void handleAdFailedToLoadEventNoTrack(Yodo1MasError error) {
        stopTimeoutTimer();
        reset();
        handler.post(() -> notifyListenerLoadFailed(error));
    }


    public void handleAdapterRewardEarned(A adapter) {
        onAdRewardEarned(adapter);
    }

    public void handleAdapterPayRevenue(A adapter) {
        onAdPayRevenue(adapter);
    }

    /**
     * Finalize close for the path that actually owns visibility.
     *
     * <ul>
     *   <li>Show session already ended: forward the close only if it matches a pending SDK reclaim.</li>
     *   <li>Multi-unit mode: delegate to {@link Yodo1MasMultiUnitCoordinator#handleAdapterClosed}
     *       which makes its own reset/notify decision against its pool state.</li>
     *   <li>Single-unit mode: reset immediately.</li>
     * </ul>
     */
    public void handleAdapterClosed(A adapter) {
        // A closed watchdog session means a close already happened, or the show was reclaimed.
        // Only a close matching a pending reclaim is forwarded.
        Yodo1MasShowSessionWatchdog watchdog = showWatchdog;
        if (watchdog != null && !watchdog.isSessionOpen()) {
            // Forwarded at most once, because consumeLateClose clears the debt.
            if (consumeLateClose(adapter)) {
                Yodo1MasLog.d(TAG, "late close forwarded after SDK reclaim (unit=" +
                        (adapter != null ? adapter.getAdUnitId() : "-") + ")");
                notifyListenerClosed();
                Yodo1MasHelper.getInstance().updateFullScreenAdState(activity, false);
                onAdClosed(adapter);
            } else {
                Yodo1MasLog.d(TAG, "late close ignored — no matching reclaim debt");
            }
            return;
        }
        // In pool mode the coordinator makes its own reset and notify decision.
        if (isMultiUnitMode()) {
            multiUnitCoordinator.handleAdapterClosed(adapter);
            return;
        }
        // Ending the session before reset keeps the watchdog from reclaiming a show that has
        // closed normally.
        cancelShowWatchdogInternal();
        reset();
        notifyListenerClosed();
        Yodo1MasHelper.getInstance().updateFullScreenAdState(activity, false);
        onAdClosed(adapter);
    }

    /**
     * Subclass hook that runs after the close has been reported.
     */
    public void onAdClosed(A adapter) {}

    public void onAdRewardEarned(A adapter) {}

    public void onAdPayRevenue(A adapter) {}

    /**
     * Opened callbacks mark the fullscreen state as shown in every mode, with no session check.
     */
    public void handleAdapterOpened(A adapter) {
        notifyListenerOpened();
        Yodo1MasHelper.getInstance().updateFullScreenAdState(activity, true);
        onAdOpened(adapter);
    }

    public void onAdOpened(A adapter) {}

    /**
     * With a winner, only clicks from that adapter count. Without one, the adapter must belong to
     * the current load session. The callback is dispatched through the activity's UI thread when
     * an activity is known.
     */
    public void handleAdapterClicked(A adapter) {
        if (adapter == null) {
            return;
        }
        if (winAdapter != null && adapter != winAdapter) {
            logIgnoredAdapterCallback(adapter, true, null, "click from non-showing adapter");
            return;
        }
        if (winAdapter == null && !isAdapterInCurrentLoadSession(adapter)) {
            logIgnoredAdapterCallback(adapter, true, null, "click adSession mismatch");
            return;
        }
        Runnable clickTask = this::notifyListenerClicked;
        if (activity != null) {
            activity.runOnUiThread(clickTask);
        } else {
            clickTask.run();
        }
    }

    /**
     * A single-unit show error ends the watchdog session, resets state and clears the fullscreen
     * state.
     */
    public void handleAdapterShowError(Yodo1MasError error) {
        if (isMultiUnitMode()) {
            multiUnitCoordinator.handleAdapterShowError(error);
            return;
        }
        cancelShowWatchdogInternal();
        reset();
        notifyListenerShowFailed(error);
        Yodo1MasHelper.getInstance().updateFullScreenAdState(activity, false);
    }

    /**
     * Only the pool coordinator uses refreshed ad info; single-unit mode ignores it.
     */
    public void handleAdapterAdInfoRefreshed(A adapter) {
        if (isMultiUnitMode()) {
            multiUnitCoordinator.handleAdapterAdInfoRefreshed(adapter);
        }
    }

    /**
     * Start SDK show-session tracking; the clock is paused while the app is in the background.
     */
    public void startShowWatchdogInternal() {
        // A new show drops any late close still owed by an earlier reclaim. A show started in the
        // background begins with its clock paused.
        clearLateCloseDelivery();
        Yodo1MasShowSessionWatchdog watchdog = showWatchdog();
        watchdog.beginSession();
        if (Yodo1MasHelper.getInstance().isAppInBackground()) {
            watchdog.pauseClock();
        }
    }

    /**
     * End SDK show-session tracking.
     * Does not clear late-close delivery — reclaimed ads still owe a late close callback.
     */
    public void cancelShowWatchdogInternal() {
        // Ends only the session; the owed late-close state is kept.
        Yodo1MasShowSessionWatchdog watchdog = showWatchdog;
        if (watchdog != null) {
            watchdog.endSession();
        }
    }

    /**
     * Created on first use. The app state listener is registered at the same time, so it exists
     * whenever a watchdog does.
     */
    private Yodo1MasShowSessionWatchdog showWatchdog() {
        Yodo1MasShowSessionWatchdog watchdog = showWatchdog;
        if (watchdog == null) {
            watchdog = new Yodo1MasShowSessionWatchdog(
                    SHOW_WATCHDOG_MS,
                    this::handleShowWatchdogExpired
            );
            showWatchdog = watchdog;
            registerWatchdogAppStateListener();
        }
        return watchdog;
    }

    /**
     * The session id comes from the winner when it has one, otherwise from the format, and is read
     * before reset clears it. A late close is owed only if the winner emitted a reclaim close.
     */
    private void handleShowWatchdogExpired(long openDurationMs) {
        A knownWinAdapter = winAdapter;
        String knownAdSessionId = knownWinAdapter != null && !TextUtils.isEmpty(knownWinAdapter.adSessionId)
                ? knownWinAdapter.adSessionId
                : adSessionId;
        boolean emittedSdkReclaim = knownWinAdapter != null && knownWinAdapter.emitSdkReclaimCloseIfNeeded();
        if (isMultiUnitMode()) {
            multiUnitCoordinator.handleShowWatchdogFired(emittedSdkReclaim);
        } else {
            Yodo1MasLog.d(TAG, "show reclaimed — close missing after " + SHOW_WATCHDOG_MS +
                    "ms of foreground time (elapsed=" + openDurationMs + "ms)");
            reset();
            Yodo1MasHelper.getInstance().updateFullScreenAdState(activity, false);
        }
        if (emittedSdkReclaim && knownWinAdapter != null) {
            armLateCloseDelivery(knownWinAdapter, knownAdSessionId);
        }
    }

    /**
     * Registered at most once. The listener pauses or resumes whatever watchdog exists when the
     * event arrives.
     */
    private void registerWatchdogAppStateListener() {
        if (watchdogAppStateListener != null) {
            return;
        }
        watchdogAppStateListener = new Yodo1MasHelper.AppStateListener() {
            @Override
            public void onAppBackground() {
                Yodo1MasShowSessionWatchdog watchdog = showWatchdog;
                if (watchdog != null) {
                    watchdog.pauseClock();
                }
            }

            @Override
            public void onAppForeground() {
                Yodo1MasShowSessionWatchdog watchdog = showWatchdog;
                if (watchdog != null) {
                    watchdog.resumeClock();
                }
            }
        };
        Yodo1MasHelper.getInstance().addAppStateListener(watchdogAppStateListener);
    }

    /**
     * The field is cleared before removal, so a second call does nothing.
     */
    private void unregisterWatchdogAppStateListener() {
        Yodo1MasHelper.AppStateListener listener = watchdogAppStateListener;
        watchdogAppStateListener = null;
        if (listener != null) {
            Yodo1MasHelper.getInstance().removeAppStateListener(listener);
        }
    }

    private void clearLateCloseDelivery() {
        reclaimedAwaitingLateClose = false;
        reclaimedAdapter = null;
        reclaimedAdSessionId = null;
    }

    private void armLateCloseDelivery(A adapter, @Nullable String adSessionId) {
        reclaimedAwaitingLateClose = true;
        reclaimedAdapter = adapter;
        reclaimedAdSessionId = adSessionId;
    }

    /**
     * The close must come from the same adapter instance. If a session id was recorded, the
     * adapter's current id must also match. A mismatch discards the debt, and a match consumes it,
     * so each reclaim forwards at most one close.
     */
    private boolean consumeLateClose(A adapter) {
        if (!reclaimedAwaitingLateClose || reclaimedAdapter != adapter) {
            return false;
        }
        if (!TextUtils.isEmpty(reclaimedAdSessionId) && !reclaimedAdSessionId.equals(adapter.adSessionId)) {
            clearLateCloseDelivery();
            return false;
        }
        clearLateCloseDelivery();
        return true;
    }

    // ---- Analytics hooks ----

    /**
     * Track a ready check; the deny reason is derived from the current state flags.
     */
    private void trackAdReadyChecked(boolean hasCachedAd) {
        trackAdReadyChecked(hasCachedAd, null);
    }

    public void trackAdReadyChecked(boolean hasCachedAd, @Nullable String explicitDenyReason) {
        try {
            String adType = getAdType().getName();
            // The dedup filter decides per ad type, session and cache state whether this check is
            // reported at all.
            if (!Yodo1MasAnalyticsDedup.shouldReportAdReadyForAdType(adType, adSessionId, hasCachedAd)) {
                return;
            }
            String adResult;
            String denyReason;
            if (hasCachedAd) {
                adResult = "success";
                denyReason = null;
            } else {
                adResult = "fail";
                // An explicit reason wins; otherwise one is derived from the current flags.
                denyReason = explicitDenyReason != null
                        ? explicitDenyReason
                        : determineDenyReasonForReady();
            }
            Yodo1MasEventBuilder.create("adReadyChecked")
                    .setString("adType", adType)
                    .setString("adSessionId", adSessionId)
                    .setBool("adMultiUnit", isMultiUnitMode())
                    .setBool("hasCachedAd", hasCachedAd)
                    .setString("adResult", adResult)
                    .setString("denyReason", denyReason)
                    .track();
        } catch (Exception ignored) {}
    }

    @Nullable
    public String determineDenyReasonForReady() {
        // Checked in this order: a stored failure reason, then an untriggered load, then an
        // in-progress load, falling back to NoCachedAd.
        if (winAdapter != null && isAdapterLoaded(winAdapter)) {
            return "NoCachedAd";
        }
        if (lastLoadFailureReason != null) {
            return lastLoadFailureReason;
        }
        if (!loadTriggered) {
            return "LoadNotTriggered";
        }
        if (isLoading) {
            return "Loading";
        }
        return "NoCachedAd";
    }

    /**
     * Tracks the load call unless the dedup filter already saw it; returns whether it was tracked.
     */
    private boolean trackAdLoadCalledIfNeeded(boolean hasCachedAd, boolean isRequestTriggered,
                                              @Nullable String denyReason) {
        // The return value tells the cached-ad skip path in loadAd whether to call
        // notifyListenerLoaded.
        if (!Yodo1MasAnalyticsDedup.shouldTrackAdLoadCalled(getAdType(), adSessionId, denyReason)) {
            return false;
        }
        trackAdLoadCalled(hasCachedAd, isRequestTriggered, denyReason);
        return true;
    }

    public void trackAdLoadCalled(boolean hasCachedAd, boolean isRequestTriggered,
                                  @Nullable String denyReason) {
        try {
            // Tracking errors are logged and never interrupt loadAd.
            Yodo1MasEventBuilder.create("adLoadCalled")
                    .setString("adType", getAdType().getName())
                    .setString("adSessionId", adSessionId)
                    .setBool("adMultiUnit", isMultiUnitMode())
                    .setBool("hasCachedAd", hasCachedAd)
                    .setBool("isRequestTriggered", isRequestTriggered)
                    .setString("denyReason", denyReason)
                    .track();
        } catch (Exception e) {
            Yodo1MasLog.e(TAG, "trackAdLoadCalled error: " + e.getMessage());
        }
    }

    public void trackAdShowCalled(boolean hasCachedAd, boolean isShowTriggered,
                                  @Nullable String denyReason) {
        try {
            // Tracking errors are logged and never interrupt showAd.
            Yodo1MasEventBuilder.create("adShowCalled")
                    .setString("adType", getAdType().getName())
                    .setString("adSessionId", adSessionId)
                    .setBool("adMultiUnit", isMultiUnitMode())
                    .setBool("hasCachedAd", hasCachedAd)
                    .setBool("isShowTriggered", isShowTriggered)
                    .setString("denyReason", denyReason)
                    .track();
        } catch (Exception e) {
            Yodo1MasLog.e(TAG, "trackAdShowCalled error: " + e.getMessage());
        }
    }

    /**
     * Log a denied load with the current session.
     */
    private void logLoadDenied(@NonNull String denyReason) {
        // Logs the session that was current when the load was denied.
        String sessionStr = adSessionId != null ? adSessionId : "(nil)";
        Yodo1MasLog.w(TAG, String.format("loadAd denied — %s (session=%s)", denyReason, sessionStr));
    }

    /**
     * Resolve whether this format uses the pool coordinator. Called lazily on first loadAd.
     */
    private boolean resolveMultiUnitIfNeeded() {
        // After the first resolution the result is fixed; before SDK init nothing is stored, so a
        // later call tries again.
        if (multiUnitChecked) {
            return isMultiUnitMode();
        }
        if (!Yodo1MasHelper.getInstance().isInit()) {
            return false;
        }
        multiUnitChecked = true;
        Yodo1MasMultiUnitResolution resolution =
                Yodo1MasHelper.getInstance().getMultiUnitResolution(getAdType());
        // A coordinator is created only when the resolution is enabled, with a host that wraps
        // this object.
        if (resolution != null && resolution.enabled) {
            multiUnitCoordinator = new Yodo1MasMultiUnitCoordinator<>(
                    new Yodo1MasFullScreenAdMultiUnitHost(this),
                    resolution
            );
        }
        return isMultiUnitMode();
    }

}
