/*
 * Adapts one Yodo1MasFullScreenAd to the callbacks a multi-unit pool needs, so the pool can
 * create, load, show and destroy per-unit adapters while the owning ad keeps its listener
 * notifications, analytics, watchdog and show state. Nearly every method forwards to the wrapped
 * ad or to the Yodo1MasHelper singleton, and the host keeps no state beyond that one reference.
 * The pool writes the ad's shared fields (winAdapter, hasShow, autoShow, isLoading, adSessionId)
 * through this class, so those fields reflect whichever unit the pool is currently driving.
 */
package com.drateno.mas.ad;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.drateno.mas.Yodo1Mas;
import com.drateno.mas.error.Yodo1MasError;
import com.drateno.mas.helper.Yodo1MasHelper;
import com.drateno.mas.mediation.Yodo1MasAdapterBase;
import com.drateno.mas.multiunit.Yodo1MasMultiUnitHost;

/**
 * Bridges {@link Yodo1MasFullScreenAd}'s adapter API to the
 * {@link Yodo1MasMultiUnitHost} interface used by the multi-unit pool.
 */
final class Yodo1MasFullScreenAdMultiUnitHost<A extends Yodo1MasAdAdapterBase> implements Yodo1MasMultiUnitHost<A> {

    /**
     * The ad whose fields and methods every call reads or changes; it is set once in the
     * constructor.
     */
    private final Yodo1MasFullScreenAd<A> ad;

    public Yodo1MasFullScreenAdMultiUnitHost(@NonNull Yodo1MasFullScreenAd<A> ad) {
        this.ad = ad;
    }

    @Override
    public void attachShowMetadata(A adapter, int unitPriority, int multiUnitUnitCount, String multiUnitRoundId) {
        // A null adapter is ignored, so the pool can pass an empty slot without checking it first.
        if (adapter == null) {
            return;
        }
        adapter.attachMultiUnitMetadata(unitPriority, multiUnitUnitCount, multiUnitRoundId);
    }

    @Override
    public void cancelShowWatchdog() {
        ad.cancelShowWatchdogInternal();
    }

    @Override
    @Nullable
    public A createAdapterForUnit(@NonNull String unitId, @Nullable String adId) {
        // Every unit's adapter is built from the mediation entry registered under "APPLOVIN"; when
        // no such entry exists, no adapter can be made and the pool gets null.
        Yodo1MasAdapterBase adEntry = Yodo1MasHelper.getInstance().getAdapter("APPLOVIN");
        if (adEntry == null) {
            return null;
        }

        // Reuses the object of the configured ad id whose adId equals the requested one.
        // TextUtils.equals is used, so two nulls also match; with no match, the new id carries a
        // null object.
        Object adIdObj = null;
        for (Yodo1MasAdapterBase.AdId adIdMt : ad.getAdIds(adEntry)) {
            if (adIdMt != null && TextUtils.equals(adIdMt.adId, adId)) {
                adIdObj = adIdMt.object;
                break;
            }
        }
        // The new id keeps the requested unitId rather than the matched entry's, so each pool unit
        // loads its own unit.
        Yodo1MasAdapterBase.AdId adIdMt = new Yodo1MasAdapterBase.AdId("APPLOVIN", unitId, adIdObj);

        // Only a created adapter is wired to the ad's callbacks and tagged with the ad's type; a
        // null result goes straight back to the pool.
        A adapter = ad.createFormatAdapter(adEntry, adIdMt);
        if (adapter != null) {
            ad.setAdapterCallback(adapter);
            adapter.adType = ad.getAdType();
        }
        return adapter;
    }

    @Override
    public void destroyAdapter(A adapter) {
        if (adapter != null) {
            adapter.destroy();
        }
    }

    @NonNull
    @Override
    public Yodo1Mas.AdType getAdType() {
        return ad.getAdType();
    }

    @Override
    public long getWholeLoadTimeoutMs() {
        return ad.getTimeoutMs();
    }

    @Override
    public boolean isAdapterLoaded(A adapter) {
        return adapter != null && ad.isAdapterLoaded(adapter);
    }

    @Override
    public boolean isAppInBackground() {
        return Yodo1MasHelper.getInstance().isAppInBackground();
    }

    @Override
    public boolean isShowBlockedByAdQuality(A adapter) {
        return adapter instanceof Yodo1MasFullScreenAdAdapterBase
                && ((Yodo1MasFullScreenAdAdapterBase) adapter).isShowBlockedByAdQuality();
    }

    @Override
    public void notifyPoolClosed(A adapter) {
        // The listener hears the close before the ad runs its own close handling for that adapter.
        ad.notifyListenerClosed();
        ad.onAdClosed(adapter);
    }

    @Override
    public void notifyPoolLoadDenied(@NonNull String reason) {
        // Stores the deny reason, records a load call that was not allowed, then schedules the
        // failure with the error mapped from that same reason.
        ad.lastLoadFailureReason = reason;
        ad.trackAdLoadCalled(false, false, ad.lastLoadFailureReason);
        ad.scheduleFailWithDenyReason(reason, ad.loadErrorForDenyReason(reason));
    }

    @Override
    public void notifyPoolLoadFailed(Yodo1MasError error) {
        ad.recordLoadFailure();
        ad.schedulePoolLoadFailure(error);
    }

    @Override
    public void notifyPoolLoaded() {
        ad.notifyListenerLoaded();
        // autoShow is used up here: it is cleared before showAd, so a later load in the same
        // session does not show again on its own.
        if (ad.autoShow && ad.activity != null) {
            ad.autoShow = false;
            ad.showAd(ad.activity);
        }
    }

    @Override
    public void notifyPoolShowFailed(Yodo1MasError error) {
        ad.notifyListenerShowFailed(error);
    }

    @Override
    public void onPoolShowStarted() {
        // hasShow is set before onShowSuccess runs, so the ad's show bookkeeping already sees the
        // show as started.
        ad.hasShow = true;
        ad.onShowSuccess();
    }

    @Nullable
    @Override
    public String onPreLoadCheckForPool() {
        return ad.onPreLoadCheck();
    }

    @Nullable
    @Override
    public String onPreShowCheckForPool() {
        return ad.onPreShowCheck();
    }

    @Override
    public void payRevenueIfNeeded(A adapter) {
        if (adapter == null) {
            return;
        }
        // Revenue is reported at this point only when the ad says it must be reported before the
        // show.
        if (ad.shouldCallbackPayRevenueBeforeShow(adapter)) {
            adapter.callbackPayRevenue();
        }
    }

    @Override
    public void recordLoadSuccess() {
        ad.recordLoadSuccess();
    }

    @Override
    public void requestLoad(A adapter, Activity activity, String multiUnitPoolId, String multiUnitRequestId, String multiUnitRoundId) {
        // Only full-screen adapters get the pool request id, round id and pool flag. They are set
        // before loadAdapter so the load already sees them, and every adapter still gets the pool
        // id as its session id.
        if (adapter instanceof Yodo1MasFullScreenAdAdapterBase) {
            Yodo1MasFullScreenAdAdapterBase base = (Yodo1MasFullScreenAdAdapterBase) adapter;
            base.multiUnitRequestId = multiUnitRequestId;
            base.multiUnitRoundId = multiUnitRoundId;
            base.setMultiUnitPoolRequest(true);
        }
        ad.setAdapterSessionId(adapter, multiUnitPoolId);
        ad.loadAdapter(adapter, activity);
    }

    @Override
    public void resetShowStateForPool() {
        // Clears the ad's show, auto-show, winner and loading state so the pool can start a fresh
        // round.
        ad.hasShow = false;
        ad.autoShow = false;
        ad.winAdapter = null;
        ad.isLoading = false;
    }

    @Override
    public void setPoolSessionId(@Nullable String multiUnitPoolId) {
        ad.adSessionId = multiUnitPoolId;
    }

    @Override
    public void showAdapter(A adapter, Activity activity, @Nullable String placement, @Nullable String customData) {
        // Nothing is shown without both an adapter and an activity. Placement and custom data are
        // copied onto the adapter first so that the show uses them.
        if (adapter == null || activity == null) {
            return;
        }
        adapter.placement = placement;
        adapter.customData = customData;
        ad.showAdapter(adapter, activity);
    }

    @Override
    public void startShowWatchdog() {
        ad.startShowWatchdogInternal();
    }

    @Override
    public void trackPoolLoadCalled(boolean loadAllowed, boolean autoLoad, @Nullable String blockReason) {
        ad.trackAdLoadCalled(loadAllowed, autoLoad, blockReason);
    }

    @Override
    public void trackPoolReadyChecked(boolean ready, @Nullable String blockReason) {
        ad.trackAdReadyChecked(ready, blockReason);
    }

    @Override
    public void trackPoolShowCalled(boolean showAllowed, boolean autoShow, @Nullable String blockReason) {
        ad.trackAdShowCalled(showAllowed, autoShow, blockReason);
    }

    @Override
    public void updateFullScreenShowingState(boolean showing) {
        // Uses the ad's stored activity, not one passed in by the pool.
        Yodo1MasHelper.getInstance().updateFullScreenAdState(ad.activity, showing);
    }

    @Override
    public void updateWinAdapter(@Nullable A adapter) {
        ad.winAdapter = adapter;
    }
}
