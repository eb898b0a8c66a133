/*
 * Coordinates several ad units of one ad type as a single pool: it decides which units to load,
 * which ready unit to show, and when to notify the developer. Developer calls (load, ready check,
 * show, destroy) and adapter callbacks (load, load error, show error, close, show watchdog) all
 * drive one phase machine made of the waiting, showing and pendingLoadNotified flags. Loads are
 * grouped into rounds whose ids are the session id plus a counter. Each dispatch gets a random
 * request id, kept in inFlight and set as the unit's loading request in the pool, and a callback
 * only counts when it matches that request. Unit timers, round timers and developer notifications
 * run on a main-looper handler, and the host does the real adapter work and analytics.
 */
package com.drateno.mas.multiunit;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.drateno.mas.Yodo1MasLog;
import com.drateno.mas.ad.Yodo1MasAdAdapterBase;
import com.drateno.mas.ad.Yodo1MasFullScreenAdAdapterBase;
import com.drateno.mas.error.Yodo1MasError;
import com.drateno.mas.helper.Yodo1MasHelper;
import com.drateno.mas.network.Yodo1MasNetworkConnectivityChecker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Generic over the adapter type so the host and the pool entries hand back the concrete adapter
 * without casts. Each instance registers an app-state listener in its constructor, and only
 * destroy() removes it.
 */
public final class Yodo1MasMultiUnitCoordinator<A extends Yodo1MasAdAdapterBase> {

    /**
     * Used as the log tag and also inside the messages of errors passed to the developer.
     */
    private static final String TAG = "Yodo1MasMultiUnit";

    // Watchdog for a unit still "loading"; a late callback for that unit is
    // then ignored by request-id.
    private static final long UNIT_LOAD_TIMEOUT_MS = 45_000L;

    /**
     * Every timer, developer notification and off-thread ready report is posted here, so destroy()
     * can drop all of them with one removeCallbacksAndMessages(null).
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Creates, loads, shows and destroys adapters, answers the pre-load and pre-show checks, and
     * receives all analytics and developer notifications.
     */
    private final Yodo1MasMultiUnitHost<A> host;
    /**
     * Built from the resolution passed to the constructor and owned only by this coordinator.
     */
    private final Yodo1MasMultiUnitPool<A> pool;
    /**
     * Source of every timestamp and duration, including load start times, show start time and
     * waited times. It can be injected so tests can control time.
     */
    private final Yodo1MasMultiUnitClock clock;

    // One adapter per unit.
    private final Map<String, A> adaptersByUnitId = new HashMap<>();
    // Adapters kept alive after the show watchdog reclaimed their show; they
    // are retired when their unit is dispatched again. Identity-keyed.
    private final Set<A> reclaimedAdapters = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * At most one pending request per unit id. An entry exists only from dispatch until success,
     * error, unit timeout or round timeout, so a missing or different entry marks a callback as
     * stale.
     */
    private final Map<String, InFlight<A>> inFlight = new HashMap<>();
    /**
     * The posted watchdog for each unit, kept so a result, a new dispatch or a round timeout can
     * cancel exactly that unit's timer.
     */
    private final Map<String, Runnable> unitTimeoutRunnables = new HashMap<>();

    // ---- Pool session / round state ----
    private String sessionId;
    /**
     * Counts rounds within the current session and restarts at 0 with each new session. For
     * example, session "s" gives the round ids "s#1", "s#2" and so on.
     */
    private int roundSeq;
    /**
     * The id of the round being dispatched. It is stamped on every request of that round and is
     * null between sessions, which makes dispatch() do nothing.
     */
    private String currentRoundId;
    // Set while a round is being kicked off for the first real developer
    // load(); flipped off after dispatchPending() runs once so every later
    // refill of that round uses plain (non-initial) candidate selection.
    private volatile boolean initialDispatchPending;

    // ---- Phase machine ----
    private boolean waiting;
    // Set by loadAd(); read by isLoaded(), which may run on any thread.
    private volatile boolean loadCallSeen;
    /**
     * Volatile because isLoaded() and hasCachedAd() read it from any thread. Writes happen on the
     * callback and developer-call paths.
     */
    private volatile boolean showing;
    /**
     * True once "loaded" has been sent for the current waiting load. It blocks a second "loaded"
     * and any later "load failed" for the same request.
     */
    private boolean pendingLoadNotified;
    // Set when a wanted load was skipped because the app is in the
    // background; resumed on foreground.
    private boolean loadDeferredInBackground;
    /**
     * Flips to false once in destroy() and never back. Every callback and posted runnable checks
     * it first.
     */
    private volatile boolean active = true;

    /**
     * The last connectivity check result, "unknown" until a check completes. It is attached to
     * every per-unit analytics event.
     */
    private String connectivityResult = "unknown";

    /**
     * Held weakly so the coordinator does not keep a closed Activity alive. resolveActivity()
     * falls back to the helper's current Activity.
     */
    @Nullable private WeakReference<Activity> activityRef;
    /**
     * showingAdapter and showingEntry are set together in showAd() and cleared together on close,
     * show error, watchdog reclaim and destroy.
     */
    @Nullable private A showingAdapter;
    @Nullable private Yodo1MasMultiUnitPool.Entry<A> showingEntry;
    /**
     * Zero until the first show, and showDurationMs() then reports 0. It is not reset after a show
     * ends.
     */
    private long showStartedAt;
    // One-shot deadline for a round that has no cached ad yet.
    @Nullable private Runnable wholeLoadTimeoutRunnable;

    // -----------------------------------------------------------------------
    // App-state lifecycle gate
    // -----------------------------------------------------------------------

    private final Yodo1MasHelper.AppStateListener appStateListener = new Yodo1MasHelper.AppStateListener() {
        @Override
        public void onAppBackground() {
            // Background and foreground events arrive here from the helper listener registered in
            // the constructor.
            handleAppBackground();
        }

        @Override
        public void onAppForeground() {
            handleAppForeground();
        }
    };

    public Yodo1MasMultiUnitCoordinator(@NonNull Yodo1MasMultiUnitHost<A> host,
                                        @NonNull Yodo1MasMultiUnitResolution resolution) {
        // Uses the monotonic clock, so durations are not affected by wall-clock changes.
        this(host, resolution, Yodo1MasMultiUnitClock.MONOTONIC);
    }

    public Yodo1MasMultiUnitCoordinator(@NonNull Yodo1MasMultiUnitHost<A> host,
                                        @NonNull Yodo1MasMultiUnitResolution resolution,
                                        @NonNull Yodo1MasMultiUnitClock clock) {
        this.host = host;
        this.pool = new Yodo1MasMultiUnitPool<>(resolution);
        this.clock = clock;
        // Registration happens at construction, so a coordinator that is never destroyed keeps
        // receiving app-state events.
        Yodo1MasHelper.getInstance().addAppStateListener(appStateListener);
    }

    // -----------------------------------------------------------------------
    // Developer-facing actions
    // -----------------------------------------------------------------------

    public void loadAd(@NonNull Activity activity) {
        // The checks run in this order: destroyed, an ad showing, app in background, pool denial,
        // a cached ad present, a round already active, and finally a fresh round after a
        // connectivity check.
        if (!active) return;
        activityRef = new WeakReference<>(activity);
        loadCallSeen = true;
        // Purging first stops an expired cached ad from counting as ready in the branches below.
        purgeNotReady();

        // Loads are held back while an ad is on screen.
        if (showing) {
            // Setting waiting and clearing pendingLoadNotified lets resumeWaiting() carry this
            // load on after the ad closes or fails to show.
            waiting = true;
            pendingLoadNotified = false;
            logD("load skipped — ad is showing, will resume after close");
            host.trackPoolLoadCalled(pool.hasReady(), false, "Showing");
            return;
        }

        // Loads are held back while the app is in the background.
        if (host.isAppInBackground()) {
            waiting = true;
            pendingLoadNotified = false;
            // This flag makes handleAppForeground() call resumeWaiting() directly instead of only
            // updateRoundState().
            loadDeferredInBackground = true;
            logD("load skipped — app in background, will resume on foreground (cached=" + pool.hasReady() + ")");
            host.trackPoolLoadCalled(pool.hasReady(), false, "Background");
            return;
        }

        boolean requestedLoad = false;
        boolean hasReady = pool.hasReady();
        if (!hasReady) {
            // The host check is consulted only when nothing is cached. A cached ad is still
            // reported as loaded even if a new load would be refused.
            String denyReason = host.onPreLoadCheckForPool();
            if (denyReason != null) {
                waiting = false;
                pendingLoadNotified = false;
                // A denial starts a new session, so the next accepted load gets a fresh session id
                // and round numbering from 1.
                regenerateSession();
                logD("load denied — " + denyReason);
                host.notifyPoolLoadDenied(denyReason);
                return;
            }
        }

        if (hasReady) {
            ensureSession();
            // The pool is topped up only when no round is running and it is not full.
            // requestedLoad only plans the dispatch for analytics; it does not start anything.
            boolean updateRound = !pool.isRoundActive() && !pool.isFull();
            requestedLoad = updateRound && !plannedDispatches(false, true).isEmpty();
            host.trackPoolLoadCalled(true, requestedLoad, null);
            // The "loaded" notice is posted, so the developer receives it after this call returns,
            // even though beginRound() below dispatches synchronously first.
            notifyLoadedNow();
            if (updateRound && !showing && !host.isAppInBackground()) {
                // Top up the pool while a cached ad is already there.
                beginRound(false);
            }
            return;
        }

        waiting = true;
        pendingLoadNotified = false;

        // While a round is already running, the code only fills free slots. updateRoundState() may
        // then finish the round or fail the waiting load.
        if (pool.isRoundActive()) {
            requestedLoad = !plannedDispatches(false, false).isEmpty();
            host.trackPoolLoadCalled(false, requestedLoad, null);
            refill();
            updateRoundState();
            return;
        }

        // The check completes asynchronously, so the callback re-checks active because destroy()
        // may have run in between.
        Yodo1MasNetworkConnectivityChecker.getInstance().check(activity, result -> {
            if (!active) return;
            connectivityResult = result;
            // Only "unreachable" denies the load, reported as "NoNetwork". A timeout proceeds as
            // if the network were reachable.
            if ("unreachable".equals(result)) {
                waiting = false;
                regenerateSession();
                logD("load denied — NoNetwork");
                host.notifyPoolLoadDenied("NoNetwork");
                return;
            }
            if ("timeout".equals(result)) {
                logD("connectivity check timed out, proceeding anyway");
            }
            // Re-check: the user could have tapped Show during the check.
            if (host.isAppInBackground()) loadDeferredInBackground = true;
            // Returning here leaves waiting set. A close then resumes the load through
            // resumeWaiting(), and a return to the foreground resumes it because of the deferred
            // flag.
            if (showing || host.isAppInBackground()) return;
            ensureSession();
            // The arguments mean initial selection for a new round. The resulting list only feeds
            // the requested flag in analytics, and beginRound(true) then plans again for real.
            boolean requested = !plannedDispatches(true, true).isEmpty();
            host.trackPoolLoadCalled(false, requested, null);
            beginRound(true);
        });
    }

    public boolean isLoaded() {
        if (!active) return false;
        // Off the main thread, only the pool snapshot is read, and the analytics report is posted
        // back to the main thread.
        if (!isMainThread()) return isLoadedFromSnapshot();
        purgeNotReady();

        boolean showingNow = showing;
        boolean ready = !showingNow && pool.hasReady();
        // Reasons are checked in this order: showing, ad-quality check pending, loading, loadAd
        // never called, then nothing cached. For example, if nothing is ready and one unit is
        // loading, the reason is "Loading".
        String reason = ready ? null
                : showingNow ? "Showing"
                : isAdQualityGatePending() ? "AdQualityMonitorPending"
                : pool.hasLoading() || initialDispatchPending ? "Loading"
                : !loadCallSeen ? "LoadNotTriggered" : "NoCachedAd";
        host.trackPoolReadyChecked(ready, reason);
        return ready;
    }

    public boolean hasCachedAd() {
        // Gives the same readiness answer as isLoaded(), but sends no analytics and ignores the
        // quality-check and loading reasons.
        if (!active) return false;
        if (!isMainThread()) return !showing && pool.snapshotHasReady();
        purgeNotReady();
        return !showing && pool.hasReady();
    }

    /**
     * Whether any owned adapter is still waiting for the ad quality check.
     */
    private boolean isAdQualityGatePending() {
        // Only full-screen adapters are asked. Any other adapter type never makes this return
        // true.
        for (A adapter : adaptersByUnitId.values()) {
            if ((adapter instanceof Yodo1MasFullScreenAdAdapterBase)
                    && ((Yodo1MasFullScreenAdAdapterBase) adapter).isAdQualityGatePending()) {
                return true;
            }
        }
        return false;
    }

    public boolean isShowing() {
        return showing;
    }

    public boolean isActive() {
        return active;
    }

    public void showAd(@NonNull Activity activity,
                       @Nullable String ext1,
                       @Nullable String ext2) {
        // A show is refused while another is on screen, when the host pre-show check fails, or
        // when no loaded ready unit remains. Each refusal posts a show-failed error to the
        // developer except the "Showing" case, which is only tracked.
        if (!active) return;
        activityRef = new WeakReference<>(activity);

        if (showing) {
            logD("show denied — Showing");
            host.trackPoolShowCalled(false, false, "Showing");
            return;
        }

        String denyReason = host.onPreShowCheckForPool();
        if (denyReason != null) {
            logD("show denied — " + denyReason);
            host.trackPoolShowCalled(pool.hasReady(), false, denyReason);
            Yodo1MasError error = new Yodo1MasError(-600201,
                    TAG + ":{Ad show denied: " + denyReason + "}");
            postToDeveloper(() -> host.notifyPoolShowFailed(error));
            return;
        }

        // Re-validate now: a cached ad may have expired since the last
        // isLoaded() call.
        purgeNotReady();
        // The candidate list is built only when debug logging is on, because it exists only for
        // the log line.
        String diag = Yodo1MasLog.isEnableDebugLog() ? describeReady(pool.readyEntriesInSelectionOrder()) : "";
        // Selection walks the ready units in pool order, purging every unit whose adapter no
        // longer reports loaded, until one still loaded is found.
        Yodo1MasMultiUnitPool.Entry<A> entry = selectShowEntry();
        A adapter = entry != null ? entry.adapter : null;
        if (entry == null || adapter == null) {
            logD("show — candidates=[" + diag + "] selected=none denyReason=NoCachedAd");
            logD("show failed — no usable ready ad (denyReason=NoCachedAd)");
            host.trackPoolShowCalled(false, false, "NoCachedAd");
            postToDeveloper(() -> host.notifyPoolShowFailed(new Yodo1MasError(-600201,
                    TAG + ":{Ad show failed: NoCachedAd}")));
            return;
        }
        logD("show — candidates=[" + diag + "] selected=" + entry.adUnitId);

        if (host.isShowBlockedByAdQuality(adapter)) {
            // No automatic switch to another unit after a quality block.
            logD("show — unit " + entry.adUnitId + " blocked by ad quality; not switching");
            host.trackPoolShowCalled(false, false, "AdQualityBlocked");
            // The blocked unit is purged and the winner recomputed. The next ready unit is not
            // tried, so the developer receives a failure for this show.
            purgeEntry(entry);
            updateWinAdapter();
            postToDeveloper(() -> host.notifyPoolShowFailed(new Yodo1MasError(-600201,
                    TAG + ":{MibeFen blocked ad}")));
            return;
        }

        // Counted after selection, so it still includes the chosen entry. For example, two ready
        // units give a readyCount of 2.
        int readyCount = pool.readyEntriesInSelectionOrder().size();
        host.attachShowMetadata(adapter, entry.priority, readyCount, entry.roundId);

        // While an ad shows, the round ends, the round timer stops and the initial flag clears.
        // Every dispatch path returns early while showing is true.
        pool.markShowing(entry);
        // Showing closes the current round.
        pool.endRound();
        cancelWholeLoadTimeout();
        initialDispatchPending = false;

        showing = true;
        showingAdapter = adapter;
        showingEntry = entry;
        showStartedAt = clock.nowMs();
        // A load that was waiting before this show is dropped here. It resumes after the close
        // only if loadAd() is called again while the ad shows.
        waiting = false;
        pendingLoadNotified = false;

        logD("show — unit=" + entry.adUnitId + " priority=" + entry.priority
                + " round=" + entry.roundId + " readyCount=" + readyCount
                + " " + poolCounts());

        // While showing, the win adapter is pinned to the shown adapter. updateWinAdapter() keeps
        // this rule.
        host.updateWinAdapter(adapter);
        host.trackPoolShowCalled(true, true, null);
        host.payRevenueIfNeeded(adapter);
        // The watchdog starts before the adapter is asked to show, so a show that never reports a
        // close is reclaimed through handleShowWatchdogFired().
        host.startShowWatchdog();
        host.showAdapter(adapter, activity, ext1, ext2);

        // showAdapter() may fail or close synchronously, which clears showing or replaces
        // showingAdapter. The start is reported only if this same show is still on screen.
        if (showing && showingAdapter == adapter) {
            host.onPoolShowStarted();
        }
    }

    public void destroy() {
        // Runs once. Later calls and late callbacks see active as false and return.
        if (!active) return;
        active = false;
        logD("destroyed — " + poolCounts() + " showing=" + showing);

        Yodo1MasHelper.getInstance().removeAppStateListener(appStateListener);

        // This removes unit timers, the round timer and posted developer notifications in one
        // call. Posted runnables also check active in case one was already running.
        handler.removeCallbacksAndMessages(null);
        cancelWholeLoadTimeout();
        host.cancelShowWatchdog();

        for (Yodo1MasMultiUnitPool.Entry<A> entry : pool.entries()) {
            if (entry.adapter == null) continue;
            host.destroyAdapter(entry.adapter);
            pool.resetToIdle(entry);
        }
        for (A adapter : new ArrayList<>(adaptersByUnitId.values())) {
            host.destroyAdapter(adapter);
        }
        reclaimedAdapters.clear();
        adaptersByUnitId.clear();
        inFlight.clear();
        unitTimeoutRunnables.clear();
        pool.endRound();

        // The host is told full-screen state ended only if an ad was on screen when destroyed.
        if (showing) {
            host.updateFullScreenShowingState(false);
        }
        showing = false;
        showingAdapter = null;
        showingEntry = null;
        waiting = false;
        pendingLoadNotified = false;
        loadDeferredInBackground = false;

        sessionId = null;
        currentRoundId = null;
        initialDispatchPending = false;
    }

    // -----------------------------------------------------------------------
    // Adapter callbacks — ownership and request identity are resolved here.
    // -----------------------------------------------------------------------

    public void handleAdapterAdInfoRefreshed(@NonNull A adapter) {
        // Only the adapter that currently owns its unit may refresh the eCPM. A stray adapter from
        // an older load is ignored.
        if (!active) return;
        Yodo1MasMultiUnitPool.Entry<A> entry = pool.entryForAdapter(adapter);
        if (entry == null || adaptersByUnitId.get(entry.adUnitId) != adapter) {
            logD("ignored expired-ad reload — unit is not owned (unit=" + adapter.getAdUnitId() + ")");
            return;
        }

        // Only a ready unit takes the refreshed eCPM.
        boolean updated = pool.refreshReadyEcpm(entry.adUnitId, adapter.getEcpm());
        if (!updated) {
            logD("ignored expired-ad reload — unit is not ready (unit=" + entry.adUnitId + ")");
            return;
        }
        logD("expired ad reloaded — unit=" + entry.adUnitId + " " + poolCounts());
        updateWinAdapter();
    }

    public void handleAdapterLoad(@NonNull A adapter) {
        if (!active) return;
        // The adapter is mapped to its pool entry first, then to the request currently in flight
        // for that unit.
        Yodo1MasMultiUnitPool.Entry<A> entry = pool.entryForAdapter(adapter);
        InFlight<A> request = entry != null ? inFlight.get(entry.adUnitId) : null;

        // Stale callbacks include a duplicate success, a result after a timeout, and a result from
        // an adapter replaced by a newer dispatch.
        if (!isCurrentRequest(adapter, entry, request)) {
            logIgnoredCallback(adapter, entry, request, "load");
            // The adapter is destroyed only if it belongs to no entry, is not on screen and no
            // unit maps to it.
            discardStaleCallback(entry, adapter);
            return;
        }

        // Only the currently in-flight request for this unit can succeed.
        inFlight.remove(entry.adUnitId);
        // The unit timer is cancelled so it cannot later time out a unit that is already ready.
        cancelUnitTimeout(entry.adUnitId);
        long nowMs = clock.nowMs();
        // The eCPM is read at success time and stored with the ready time, and the pool uses both
        // for ordering and expiry decisions.
        pool.markReady(entry, adapter.getEcpm(), nowMs);
        logD("load success — unit=" + entry.adUnitId + " priority=" + entry.priority
                + " round=" + request.roundId + " " + poolCounts());
        trackUnitRequest(entry, request, adapter, null);
        host.recordLoadSuccess();
        // One step recomputes the winner, may send "loaded" to a waiting developer, and then
        // either finishes the round or fills the freed slot.
        updateRoundState();
    }

    public void handleAdapterLoadError(@NonNull A adapter, @Nullable Yodo1MasError error) {
        if (!active) return;
        Yodo1MasMultiUnitPool.Entry<A> entry = pool.entryForAdapter(adapter);
        InFlight<A> request = entry != null ? inFlight.get(entry.adUnitId) : null;

        if (!isCurrentRequest(adapter, entry, request)) {
            logIgnoredCallback(adapter, entry, request, "loadError");
            discardStaleCallback(entry, adapter);
            return;
        }

        inFlight.remove(entry.adUnitId);
        cancelUnitTimeout(entry.adUnitId);
        // The unit is marked failed in the pool rather than reset to idle, so the pool decides
        // whether it is retried later in the round.
        pool.markFailed(entry);

        // A null error is replaced with code -600202 so analytics and logs always have a code.
        Yodo1MasError wrapped = error != null ? error
                : new Yodo1MasError(-600202, "Ad load failed");
        logD("load failed — unit=" + entry.adUnitId + " priority=" + entry.priority
                + " round=" + request.roundId + " errorCode=" + wrapped.getCode()
                + " message=" + wrapped.getMessage() + " " + poolCounts());
        trackUnitRequest(entry, request, adapter, wrapped);
        // The adapter is destroyed and unmapped, so a later dispatch for this unit creates a new
        // one.
        destroyAdapterForEntry(entry, adapter);
        updateRoundState();
    }

    public void handleAdapterShowError(@Nullable Yodo1MasError error) {
        if (!active) return;
        // A show error is accepted only while a show is active. It is not matched against the
        // showing adapter.
        if (!showing) return;
        A adapter = showingAdapter;
        Yodo1MasMultiUnitPool.Entry<A> entry = showingEntry;
        Yodo1MasError wrapped = error != null ? error
                : new Yodo1MasError(-600201, "Ad show failed");
        logW("show failed to open — unit=" + (entry != null ? entry.adUnitId : "-")
                + " round=" + (entry != null ? entry.roundId : "-")
                + " durationMs=" + showDurationMs()
                + " errorCode=" + wrapped.getCode()
                + " message=" + wrapped.getMessage()
                + " (no auto switch)");

        host.cancelShowWatchdog();
        showing = false;
        showingAdapter = null;
        showingEntry = null;
        host.resetShowStateForPool();
        // With an entry, purgeEntry() destroys and unmaps the adapter. Without one, whatever
        // adapter is mapped to the same unit id is removed and destroyed.
        if (entry != null) {
            // A failed show drops the unit back to idle.
            purgeEntry(entry);
        } else if (adapter != null) {
            A orphan = adaptersByUnitId.remove(adapter.getAdUnitId());
            if (orphan != null) host.destroyAdapter(orphan);
        }
        updateWinAdapter();
        host.updateFullScreenShowingState(false);

        // Every show end, whether by close, error or reclaim, starts a fresh session for the next
        // load.
        regenerateSession();
        Yodo1MasError finalError = wrapped;
        postToDeveloper(() -> host.notifyPoolShowFailed(finalError));
        // The failure is posted before a waiting load is resumed, so the developer hears of the
        // failed show first.
        resumeWaiting();
    }

    public void handleAdapterClosed(@NonNull A adapter) {
        if (!active) return;
        // A close from any adapter other than the one on screen is only logged. This includes
        // adapters kept after a watchdog reclaim.
        if (showing && adapter == showingAdapter) {
            host.cancelShowWatchdog();
            showing = false;
            showingAdapter = null;
            Yodo1MasMultiUnitPool.Entry<A> entry = showingEntry;
            showingEntry = null;
            // The duration is taken before any teardown, measured from showStartedAt.
            long duration = showDurationMs();

            host.resetShowStateForPool();
            destroyAdapterForEntry(entry, adapter);
            if (entry != null) {
                logD("show closed — unit=" + entry.adUnitId + " priority=" + entry.priority
                        + " round=" + entry.roundId + " durationMs=" + duration);
                // The unit returns to idle, so it can be loaded again in a later round.
                pool.resetToIdle(entry);
            }
            updateWinAdapter();
            host.updateFullScreenShowingState(false);

            regenerateSession();
            // The notice is posted, so the developer hears of the close after the round state has
            // been reset.
            postToDeveloper(() -> host.notifyPoolClosed(adapter));
            resumeWaiting();
            return;
        }

        logD("ignored close — adapter is not the showing one (unit=" + adapter.getAdUnitId()
                + " showing=" + showing + ")");
    }

    /**
     * Returns true only when a show was actually reclaimed. keepAdapter lets the host keep the
     * adapter alive instead of destroying it now.
     */
    public boolean handleShowWatchdogFired(boolean keepAdapter) {
        if (!active) return false;
        if (!showing) {
            // Nothing to reclaim.
            return false;
        }
        A adapter = showingAdapter;
        Yodo1MasMultiUnitPool.Entry<A> entry = showingEntry;
        boolean kept = keepAdapter && adapter != null;
        logW("show reclaimed — close missing after the watchdog (unit="
                + (entry != null ? entry.adUnitId : "-")
                + " priority=" + (entry != null ? entry.priority : -1)
                + " round=" + (entry != null ? entry.roundId : "-")
                + " durationMs=" + showDurationMs()
                + " ready=" + pool.readyCount()
                + " loading=" + pool.loadingCount()
                + " keepAdapter=" + kept + ")");

        showing = false;
        showingAdapter = null;
        showingEntry = null;
        host.resetShowStateForPool();
        if (kept) {
            // Kept alive; retired when its unit is dispatched again.
            reclaimedAdapters.add(adapter);
        } else {
            destroyAdapterForEntry(entry, adapter);
        }
        // The entry goes back to idle whether or not the adapter was kept, so the unit can be
        // picked again.
        if (entry != null) pool.resetToIdle(entry);
        updateWinAdapter();
        host.updateFullScreenShowingState(false);

        regenerateSession();
        resumeWaiting();
        return true;
    }

    // -----------------------------------------------------------------------
    // Session & round machine
    // -----------------------------------------------------------------------

    private void beginRound(boolean isFirstDispatch) {
        // A round starts only when the coordinator is live, nothing shows, the app is in the
        // foreground and no round is running.
        if (!active || showing || host.isAppInBackground()) return;
        if (pool.isRoundActive()) return;

        ensureSession();
        roundSeq += 1;
        // Round ids are unique within a session. For example, the third round of session "s" is
        // "s#3".
        currentRoundId = sessionId + "#" + roundSeq;
        pool.beginRound(roundSeq);
        // Initial candidate selection applies only when no earlier load is still in flight, such
        // as one kept running through a background period.
        initialDispatchPending = isFirstDispatch && !pool.hasLoading();

        logD("round start — round=" + currentRoundId + " initial=" + isFirstDispatch + " " + poolCounts());
        dispatchPending();
    }

    private void dispatchPending() {
        if (!active || !pool.isRoundActive() || showing || host.isAppInBackground()) return;
        // The round timer runs only while nothing is ready, and scheduling does nothing if a timer
        // is already pending.
        if (pool.hasReady()) cancelWholeLoadTimeout();
        else scheduleWholeLoadTimeout();

        boolean useInitial = initialDispatchPending;
        // The initial flag is consumed by the first dispatch, so every refill within the round
        // uses plain candidate selection.
        initialDispatchPending = false;
        dispatch(plannedDispatches(useInitial, false));
        // The pool may judge the round complete right after dispatch, for example when nothing
        // could be dispatched.
        if (pool.isRoundComplete()) finishRound();
    }

    private void updateRoundState() {
        // The winner and the "loaded" notice are updated even during a show.
        // notifyLoadedIfNeeded() has its own guard for showing.
        updateWinAdapter();
        notifyLoadedIfNeeded();
        if (!active || showing) return;

        if (!pool.isRoundActive()) {
            // With no round running, nothing ready and nothing in flight, a waiting developer load
            // has nothing left that could succeed, so it fails.
            if (!pool.hasReady() && inFlight.isEmpty()) failWaitingIfNeeded();
            return;
        }
        if (pool.isRoundComplete()) {
            finishRound();
            return;
        }
        refill();
    }

    private void refill() {
        // A refill happens only inside an active round that has free slots and is in the
        // foreground.
        if (!active || !pool.isRoundActive() || showing || host.isAppInBackground()) return;
        if (pool.isFull()) return;
        dispatchPending();
    }

    /**
     * Continues a pending developer load after a close, a failed show or a
     * return to the foreground.
     */
    private void resumeWaiting() {
        // Requires a developer load still marked waiting. Without one, a close or a return to the
        // foreground does not load on its own.
        if (!active || !waiting || showing || host.isAppInBackground()) return;
        purgeNotReady();
        if (pool.hasReady()) {
            notifyLoadedIfNeeded();
            // Top up the pool while a cached ad is already there.
            if (!pool.isRoundActive() && !pool.isFull()) {
                ensureSession();
                beginRound(false);
            }
            return;
        }
        // A new round gets initial selection because nothing is cached. An active round is only
        // refilled.
        if (!pool.isRoundActive()) {
            ensureSession();
            beginRound(true);
        } else {
            refill();
        }
    }

    private void finishRound() {
        // The log assumes two ready slots. When the round ends with nothing ready, a waiting load
        // fails.
        pool.endRound();
        initialDispatchPending = false;
        logD("round end — round=" + currentRoundId + " ready=" + pool.readyCount()
                + "/2 loading=" + pool.loadingCount());
        if (pool.hasReady()) cancelWholeLoadTimeout();
        else failWaitingIfNeeded();
    }

    private void failWaitingIfNeeded() {
        // Fails the load at most once per waiting request, and never while an ad shows or a ready
        // unit exists.
        if (!active || !waiting || pendingLoadNotified || showing) return;
        if (pool.hasReady()) return;
        cancelWholeLoadTimeout();

        // In the background, waiting stays set, so the updateRoundState() call made on return to
        // the foreground reaches this method again and sends the failure then.
        if (host.isAppInBackground()) {
            logD("load failed — pool exhausted in background, will notify on foreground");
            return;
        }

        waiting = false;
        // The session is regenerated before the failure is reported, so a retry from the failure
        // callback starts a new session.
        regenerateSession();
        logD("load failed — pool exhausted, notifying developer (" + poolCounts() + ")");
        Yodo1MasError error = new Yodo1MasError(-600202, "Ad load failed");
        host.notifyPoolLoadFailed(error);
    }

    private void notifyLoadedIfNeeded() {
        if (!active || showing || host.isAppInBackground()) return;
        // Sends "loaded" at most once per waiting request, and only in the foreground with a ready
        // unit.
        if (waiting && !pendingLoadNotified && pool.hasReady()) notifyLoadedNow();
    }

    private void notifyLoadedNow() {
        // The flags are set at once, while the notice is posted. A show started before the post
        // runs suppresses the "loaded" notice.
        pendingLoadNotified = true;
        waiting = false;
        updateWinAdapter();
        logD("loaded — notifying developer (" + poolCounts() + ")");
        postToDeveloper(() -> {
            if (!showing) host.notifyPoolLoaded();
        });
    }

    // -----------------------------------------------------------------------
    // Dispatch planning
    // -----------------------------------------------------------------------

    @NonNull
    private List<Yodo1MasMultiUnitPool.Entry<A>> plannedDispatches(boolean initial,
                                                                   boolean forNewRound) {
        // Returns an empty list whenever loading is blocked. Callers use the list both to dispatch
        // and to know whether a load was requested.
        if (!active || showing || host.isAppInBackground()) {
            return Collections.emptyList();
        }
        // Planning for a new round needs no active round; a refill needs one.
        if (forNewRound) {
            // A plan for a new round needs no active round, and a refill plan needs one. A wrong
            // state gives an empty list instead of an error.
            if (pool.isRoundActive()) return Collections.emptyList();
        } else if (!pool.isRoundActive()) {
            return Collections.emptyList();
        }

        // At most two entries are planned per call. For example, 3 free slots give 2 and 0 free
        // slots give none.
        int slots = Math.min(pool.freeSlots(), 2);
        if (slots == 0) return Collections.emptyList();

        // Initial selection is downgraded to refill selection while any unit is still loading.
        boolean isInitial = initial && !pool.hasLoading();
        List<Yodo1MasMultiUnitPool.Entry<A>> candidates;
        if (forNewRound) {
            candidates = isInitial
                    ? pool.initialDispatchEntriesForNewRound()
                    : pool.refillCandidatesForNewRound();
        } else {
            candidates = isInitial ? pool.initialDispatchEntries() : pool.refillCandidates();
        }
        List<Yodo1MasMultiUnitPool.Entry<A>> planned = new ArrayList<>(Math.min(slots, candidates.size()));
        // Candidates are taken in the order the pool returns them, up to the slot limit.
        for (Yodo1MasMultiUnitPool.Entry<A> candidate : candidates) {
            if (planned.size() >= slots) break;
            planned.add(candidate);
        }
        return planned;
    }

    /**
     * Off the main thread: reads only the pool snapshot and reports the
     * check on the main thread.
     */
    private boolean isLoadedFromSnapshot() {
        boolean showingNow = showing;
        // Only volatile flags and the snapshot are read, so the answer can lag behind the
        // main-thread state.
        boolean ready = !showingNow && pool.snapshotHasReady();
        String reason = ready ? null
                : showingNow ? "Showing"
                : pool.snapshotHasLoading() || initialDispatchPending ? "Loading"
                : !loadCallSeen ? "LoadNotTriggered" : "NoCachedAd";
        // The analytics call is posted so host tracking always runs on the main thread.
        handler.post(() -> {
            if (!active) return;
            host.trackPoolReadyChecked(ready, reason);
        });
        return ready;
    }

    // -----------------------------------------------------------------------
    // Dispatch
    // -----------------------------------------------------------------------

    private void dispatch(@NonNull List<Yodo1MasMultiUnitPool.Entry<A>> plans) {
        if (plans.isEmpty()) return;
        String round = currentRoundId;
        // No round id or session id means the round was ended or regenerated, and the plans are
        // dropped.
        if (TextUtils.isEmpty(round) || TextUtils.isEmpty(sessionId)) return;

        Activity activity = resolveActivity();
        // Without a usable Activity, no entry is marked loading. The round stays open until the
        // round timer or a later refill.
        if (activity == null) {
            logW("dispatch deferred — no usable Activity (round=" + round + ")");
            return;
        }

        for (Yodo1MasMultiUnitPool.Entry<A> entry : plans) {
            A adapter = adaptersByUnitId.get(entry.adUnitId);
            // A kept adapter from a show reclaim is retired and replaced by a new one.
            if (adapter != null && reclaimedAdapters.contains(adapter)) {
                retireReclaimedAdapterIfNeeded(adapter);
                adaptersByUnitId.remove(entry.adUnitId);
                adapter = null;
            }
            if (adapter == null) {
                // Every unit adapter is created with the priority-0 unit id as its base.
                adapter = host.createAdapterForUnit(entry.adUnitId, hostBaseUnitId());
                if (adapter == null) {
                    logW("dispatch skipped — create adapter failed (unit=" + entry.adUnitId
                            + " priority=" + entry.priority + ")");
                    // A unit whose adapter cannot be created is marked failed, and the loop moves
                    // on to the next plan.
                    pool.markFailed(entry);
                    continue;
                }
                adaptersByUnitId.put(entry.adUnitId, adapter);
            }
            entry.adapter = adapter;
            // An adapter kept after a show reclaim is retired here.
            retireReclaimedAdapterIfNeeded(adapter);

            // Per-request identity.
            String requestId = UUID.randomUUID().toString();
            // The pool entry, inFlight and the unit timer all receive the same request id, round
            // and start time.
            long startedAt = clock.nowMs();
            pool.markLoading(entry, requestId, round, startedAt);
            inFlight.put(entry.adUnitId, new InFlight<>(requestId, round, sessionId, startedAt, entry.priority));
            scheduleUnitTimeout(entry.adUnitId, requestId);

            logD("dispatch — unit=" + entry.adUnitId + " priority=" + entry.priority + " round=" + round);
            // The priority is stamped on full-screen adapters before the load starts.
            if (adapter instanceof Yodo1MasFullScreenAdAdapterBase) {
                ((Yodo1MasFullScreenAdAdapterBase) adapter).multiUnitPriority = entry.priority;
            }
            // A callback is later accepted only if this adapter's multiUnitRequestId then equals
            // requestId.
            host.requestLoad(adapter, activity, sessionId, requestId, round);
        }
    }

    /**
     * Unit id of the priority-0 entry, or null if there is none.
     */
    @Nullable
    private String hostBaseUnitId() {
        // Scans entries in pool order and returns the first with priority 0.
        for (Yodo1MasMultiUnitPool.Entry<A> entry : pool.entries()) {
            if (entry.priority == 0) return entry.adUnitId;
        }
        return null;
    }

    @Nullable
    private Activity resolveActivity() {
        // The remembered Activity is preferred. A usable current Activity found through the helper
        // replaces the reference for later dispatches.
        Activity activity = activityRef != null ? activityRef.get() : null;
        if (isUsable(activity)) return activity;
        activity = Yodo1MasHelper.getInstance().getCurrentActivity();
        if (isUsable(activity)) {
            activityRef = new WeakReference<>(activity);
            return activity;
        }
        return null;
    }

    private static boolean isUsable(@Nullable Activity activity) {
        // A finishing or destroyed Activity counts as unusable, the same as null.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    // -----------------------------------------------------------------------
    // Timeouts
    // -----------------------------------------------------------------------

    private void scheduleUnitTimeout(@NonNull String adUnitId, @NonNull String requestId) {
        // An older timer for the same unit is cancelled, so each unit has at most one pending
        // timer.
        cancelUnitTimeout(adUnitId);
        final Runnable runnable = () -> {
            // The runnable removes its own map entry, so cancelUnitTimeout() does not try to
            // cancel an already-run timer.
            unitTimeoutRunnables.remove(adUnitId);
            handleUnitTimeout(adUnitId, requestId);
        };
        unitTimeoutRunnables.put(adUnitId, runnable);
        handler.postDelayed(runnable, UNIT_LOAD_TIMEOUT_MS);
    }

    private void cancelUnitTimeout(@NonNull String adUnitId) {
        Runnable runnable = unitTimeoutRunnables.remove(adUnitId);
        if (runnable != null) handler.removeCallbacks(runnable);
    }

    private void handleUnitTimeout(@NonNull String adUnitId, @NonNull String requestId) {
        if (!active) return;
        InFlight<A> request = inFlight.get(adUnitId);
        // A timer whose request id no longer matches belongs to an earlier request and is ignored.
        if (request == null || !TextUtils.equals(request.requestId, requestId)) return;

        Yodo1MasMultiUnitPool.Entry<A> entry = pool.entryForUnit(adUnitId);
        inFlight.remove(adUnitId);
        // The request is removed even when the entry has left the loading state.
        if (entry == null || !entry.isLoading()) return;

        pool.markTimedOut(entry);
        // Clamped at zero. For example, 45000 ms waited is logged as "45.0s".
        long waited = Math.max(0L, clock.nowMs() - request.startedAt);
        logW("load timeout — unit=" + adUnitId + " priority=" + entry.priority
                + " round=" + request.roundId
                + " waited=" + String.format(Locale.US, "%.1f", waited / 1000.0) + "s");
        Yodo1MasError error = new Yodo1MasError(-600202, "Ad load timeout");
        trackUnitRequest(entry, request, entry.adapter, error);
        // The timed-out adapter is destroyed, so a late success for it finds no owner and is
        // discarded.
        destroyAdapterForEntry(entry, entry.adapter);
        updateRoundState();
    }

    private void scheduleWholeLoadTimeout() {
        // One round timer at a time. A timer already pending is not pushed back.
        if (wholeLoadTimeoutRunnable != null) return;
        long timeoutMs = host.getWholeLoadTimeoutMs();
        // A zero or negative timeout from the host disables the round timer.
        if (timeoutMs <= 0) return;
        Runnable runnable = () -> {
            wholeLoadTimeoutRunnable = null;
            handleWholeLoadTimeout();
        };
        wholeLoadTimeoutRunnable = runnable;
        handler.postDelayed(runnable, timeoutMs);
    }

    private void cancelWholeLoadTimeout() {
        if (wholeLoadTimeoutRunnable != null) {
            handler.removeCallbacks(wholeLoadTimeoutRunnable);
            wholeLoadTimeoutRunnable = null;
        }
    }

    private void handleWholeLoadTimeout() {
        // Fires only for a round still running. A round already ended by a show, by completion or
        // by backgrounding ignores it.
        if (!active || !pool.isRoundActive()) return;

        logW("round timeout — round=" + currentRoundId + " timedOut=" + pool.loadingCount()
                + " abandoned=" + inFlight.size() + " ready=" + pool.readyCount());

        // Abandon every unit still loading.
        for (Yodo1MasMultiUnitPool.Entry<A> entry : new ArrayList<>(pool.entries())) {
            if (!entry.isLoading()) continue;
            InFlight<A> request = inFlight.remove(entry.adUnitId);
            cancelUnitTimeout(entry.adUnitId);
            pool.markTimedOut(entry);
            // Analytics is sent only for units with a tracked request. Units loading without one
            // are still timed out and destroyed.
            if (request != null) {
                trackUnitRequest(entry, request, entry.adapter,
                        new Yodo1MasError(-600202, "Ad load timeout"));
            }
            destroyAdapterForEntry(entry, entry.adapter);
        }
        // Timing out the round also ends the session, so the next load starts fresh.
        pool.endRound();
        initialDispatchPending = false;
        regenerateSession();

        // Do not overwrite an already cached ad or a foreground-deferred retry.
        if (waiting && !pendingLoadNotified && !pool.hasReady()) {
            // In the background, waiting is kept, so the failure is reported through
            // updateRoundState() after the return to the foreground.
            if (host.isAppInBackground()) return;
            waiting = false;
            logD("load failed — round timed out, notifying developer (" + poolCounts() + ")");
            host.notifyPoolLoadFailed(new Yodo1MasError(-600202, "Ad load timeout"));
        }
    }

    // -----------------------------------------------------------------------
    // Bookkeeping
    // -----------------------------------------------------------------------

    private void trackUnitRequest(@NonNull Yodo1MasMultiUnitPool.Entry<A> entry,
                                  @Nullable InFlight<A> request,
                                  @Nullable A adapter,
                                  @Nullable Yodo1MasError error) {
        // No request means no per-unit analytics event.
        if (request == null) return;
        long duration = Math.max(0L, clock.nowMs() - request.startedAt);
        // A fixed fallback network code is used when the adapter is null or its advertCode is
        // empty.
        String advertCode = adapter != null && !TextUtils.isEmpty(adapter.advertCode)
                ? adapter.advertCode : "APPLOVIN";
        Yodo1MasMultiUnitAnalyticsReporter.trackUnitRequest(
                host.getAdType(),
                request.sessionId,
                request.roundId,
                request.priority,
                advertCode,
                entry.adUnitId,
                adapter != null ? adapter.adSourceUnitId : null,
                adapter != null ? adapter.adNetworkUnitId : null,
                adapter != null ? adapter.adRequestResult : null,
                error,
                duration,
                connectivityResult
        );
    }

    /**
     * Destroys the adapter and drops the unit mapping, then detaches the adapter from the entry
     * even if none was given.
     */
    private void destroyAdapterForEntry(@Nullable Yodo1MasMultiUnitPool.Entry<A> entry,
                                        @Nullable A adapter) {
        if (adapter != null) {
            host.destroyAdapter(adapter);
            if (entry != null) adaptersByUnitId.remove(entry.adUnitId);
        }
        if (entry != null) entry.adapter = null;
    }

    /**
     * Releases an adapter whose callback belongs to no entry, unless it is
     * the showing one or still owned by a unit.
     */
    private void discardStaleCallback(@Nullable Yodo1MasMultiUnitPool.Entry<A> entry,
                                      @NonNull A adapter) {
        // A callback from an adapter that still belongs to an entry, is on screen or is mapped to
        // a unit is not destroyed here.
        if (entry != null || adapter == showingAdapter) return;
        if (adaptersByUnitId.containsValue(adapter)) return;
        host.destroyAdapter(adapter);
    }

    /**
     * Destroys the adapter if it was kept after a show reclaim.
     */
    private void retireReclaimedAdapterIfNeeded(@Nullable A adapter) {
        // The adapter is destroyed only if it was still in the reclaimed set, so calling this
        // twice is harmless.
        if (adapter == null || !reclaimedAdapters.remove(adapter)) return;
        host.destroyAdapter(adapter);
        logD("reclaimed adapter retired — unit=" + adapter.getAdUnitId()
                + " late close no longer deliverable");
    }

    @Nullable
    private String multiUnitRequestId(@Nullable A adapter) {
        // Non-full-screen adapters have no request id, so their callbacks never match a request in
        // isCurrentRequest().
        return adapter instanceof Yodo1MasFullScreenAdAdapterBase
                ? ((Yodo1MasFullScreenAdAdapterBase) adapter).multiUnitRequestId : null;
    }

    /**
     * All of these must hold: the entry is loading, the request ids match, and the adapter is the
     * one mapped to the unit. Any stale or duplicate callback fails at least one check.
     */
    private boolean isCurrentRequest(@Nullable A adapter,
                                     @Nullable Yodo1MasMultiUnitPool.Entry<A> entry,
                                     @Nullable InFlight<A> request) {
        // The entry must still be loading, with this exact request on the
        // adapter that owns the unit.
        return adapter != null
                && entry != null
                && request != null
                && entry.isLoading()
                && TextUtils.equals(request.requestId, multiUnitRequestId(adapter))
                && adaptersByUnitId.get(entry.adUnitId) == adapter;
    }

    private void logIgnoredCallback(A adapter,
                                    @Nullable Yodo1MasMultiUnitPool.Entry<A> entry,
                                    @Nullable InFlight<A> request,
                                    String kind) {
        logD("ignored " + kind + " — unknown or duplicate request (unit=" + adapter.getAdUnitId()
                + " entryState=" + (entry != null ? entry.state : "nil")
                + " requestMatch=" + (request != null
                && TextUtils.equals(request.requestId, multiUnitRequestId(adapter))) + ")");
    }

    /**
     * Clears the session so the next ensureSession() creates a new id, resets the pool for a new
     * session and clears the host's session id.
     */
    private void regenerateSession() {
        sessionId = null;
        roundSeq = 0;
        currentRoundId = null;
        initialDispatchPending = false;
        pool.resetForNewSession();
        host.setPoolSessionId(null);
    }

    /**
     * Keeps an existing session. A new random id is made only after destroy(), a regeneration, or
     * on first use.
     */
    private void ensureSession() {
        if (!TextUtils.isEmpty(sessionId)) return;
        sessionId = UUID.randomUUID().toString();
        roundSeq = 0;
        pool.resetForNewSession();
        host.setPoolSessionId(sessionId);
    }

    /**
     * The shown adapter wins while showing. Otherwise the best ready entry's adapter wins, or null
     * if nothing is ready.
     */
    private void updateWinAdapter() {
        A winAdapter;
        if (showing && showingAdapter != null) {
            winAdapter = showingAdapter;
        } else {
            Yodo1MasMultiUnitPool.Entry<A> best = pool.bestReady();
            winAdapter = best != null ? best.adapter : null;
        }
        host.updateWinAdapter(winAdapter);
    }

    /**
     * Drops ready units whose ad is no longer loaded.
     */
    private void purgeNotReady() {
        // Iterates over a copy because purgeEntry() resets entries. Only ready entries are checked
        // against the host.
        for (Yodo1MasMultiUnitPool.Entry<A> entry : new ArrayList<>(pool.entries())) {
            if (!entry.isReady()) continue;
            A adapter = entry.adapter;
            if (adapter == null || !host.isAdapterLoaded(adapter)) {
                logD("dropping cached unit " + entry.adUnitId + ", MAX ad is no longer ready");
                purgeEntry(entry);
            }
        }
    }

    @Nullable
    private Yodo1MasMultiUnitPool.Entry<A> selectShowEntry() {
        // Walks a copy of the selection order, purging each unit no longer loaded, and returns the
        // first still loaded.
        for (Yodo1MasMultiUnitPool.Entry<A> entry
                : new ArrayList<>(pool.readyEntriesInSelectionOrder())) {
            A adapter = entry.adapter;
            if (adapter != null && host.isAdapterLoaded(adapter)) return entry;
            logD("show — skipping unit " + entry.adUnitId + ", MAX ad is no longer ready");
            purgeEntry(entry);
        }
        return null;
    }

    /**
     * Destroys and unmaps the adapter, then returns the unit to idle.
     */
    private void purgeEntry(@NonNull Yodo1MasMultiUnitPool.Entry<A> entry) {
        A adapter = entry.adapter;
        if (adapter != null) {
            host.destroyAdapter(adapter);
            adaptersByUnitId.remove(entry.adUnitId);
        }
        pool.resetToIdle(entry);
    }

    private long showDurationMs() {
        // Returns 0 before any show. Otherwise it is the elapsed time since the last show started,
        // never negative.
        return showStartedAt > 0 ? Math.max(0L, clock.nowMs() - showStartedAt) : 0L;
    }

    private void postToDeveloper(@NonNull Runnable runnable) {
        // Developer callbacks always run later on the main thread and are skipped if the
        // coordinator was destroyed in between.
        handler.post(() -> {
            if (!active) return;
            runnable.run();
        });
    }

    // -----------------------------------------------------------------------
    // Logging
    // -----------------------------------------------------------------------

    private String logPrefix() {
        return "adType=" + host.getAdType().getName() + " multi-unit ";
    }

    /**
     * Debug lines are built only when debug logging is enabled. Warnings are always written.
     */
    private void logD(@NonNull String message) {
        if (Yodo1MasLog.isEnableDebugLog()) {
            Yodo1MasLog.d(TAG, logPrefix() + message);
        }
    }

    private void logW(@NonNull String message) {
        Yodo1MasLog.w(TAG, logPrefix() + message);
    }

    private String poolCounts() {
        return "ready=" + pool.readyCount() + " loading=" + pool.loadingCount();
    }

    // Going to background aborts the active round; loads already in flight
    // keep running.
    private void handleAppBackground() {
        if (!active) return;
        // Only the round ends; requests already in flight keep their timers and callbacks. The
        // round timer is cancelled either way.
        boolean roundActive = pool.isRoundActive();
        if (roundActive) {
            pool.endRound();
            initialDispatchPending = false;
        }
        cancelWholeLoadTimeout();
        String roundNote = roundActive ? "round aborted, " : "";
        logD("background — " + roundNote + "inFlight=" + inFlight.size()
                + " keeps loading, ready=" + pool.readyCount());
    }

    private void handleAppForeground() {
        if (!active) return;
        // Re-checked because the host state may already say background again by the time this
        // runs.
        if (host.isAppInBackground()) return;
        boolean deferred = loadDeferredInBackground;
        loadDeferredInBackground = false;
        logD("foreground — resume (waiting=" + waiting + " ready=" + pool.readyCount()
                + " inFlight=" + inFlight.size() + " deferred=" + deferred + ")");
        purgeNotReady();
        // A load deferred in the background resumes through resumeWaiting(). Otherwise
        // updateRoundState() may report results or failures that arrived while in the background.
        if (deferred) {
            resumeWaiting();
            return;
        }
        updateRoundState();
    }

    private static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private String describeReady(@NonNull List<Yodo1MasMultiUnitPool.Entry<A>> entries) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < entries.size(); i++) {
            Yodo1MasMultiUnitPool.Entry<A> entry = entries.get(i);
            if (i > 0) builder.append(", ");
            // Produces text like "#0 a priority=0, #1 b priority=2", listing ready units in
            // selection order.
            builder.append('#').append(i).append(' ').append(entry.adUnitId)
                    .append(" priority=").append(entry.priority);
        }
        return builder.toString();
    }

    /**
     * Holds the values of one dispatch, so a late result or timeout is reported with its original
     * session, round and priority even after the session has changed.
     */
    public static final class InFlight<A extends Yodo1MasAdAdapterBase> {
        final String requestId;
        final String roundId;
        final String sessionId;
        final long startedAt;
        final int priority;

        public InFlight(String requestId, String roundId, String sessionId, long startedAt, int priority) {
            this.requestId = requestId;
            this.roundId = roundId;
            this.sessionId = sessionId;
            this.startedAt = startedAt;
            this.priority = priority;
        }
    }
}
