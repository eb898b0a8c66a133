package com.drateno.mas.multiunit;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.drateno.mas.Yodo1Mas;
import com.drateno.mas.ad.Yodo1MasAdAdapterBase;
import com.drateno.mas.error.Yodo1MasError;

/**
 * Callback surface the multi-unit pool uses to talk to its hosting full-screen adapter.
 */
public interface Yodo1MasMultiUnitHost<A extends Yodo1MasAdAdapterBase> {

    /**
     * Returns true while the app is in the background.
     */
    boolean isAppInBackground();

    boolean isShowBlockedByAdQuality(@NonNull A adapter);

    /** Returns a reason that blocks the pool load, or null to proceed. */
    @Nullable String onPreLoadCheckForPool();

    /** Returns a reason that blocks the pool show, or null to proceed. */
    @Nullable String onPreShowCheckForPool();

    /** Builds an adapter for a single sub-unit of the pool. */
    @NonNull A createAdapterForUnit(@NonNull String adUnitId, @Nullable String poolSubUnitId);

    @NonNull Yodo1Mas.AdType getAdType();

    long getWholeLoadTimeoutMs();

    boolean isAdapterLoaded(@NonNull A adapter);

    void recordLoadSuccess();

    /** Attaches show-session identifiers to the adapter before it is shown. */
    void attachShowMetadata(@NonNull A adapter,
                            int showId,
                            int showSeq,
                            @Nullable String showSurface);

    /**
     * adId and adapterKey may be null.
     */
    void showAdapter(@NonNull A adapter, @NonNull Activity activity,
                     @Nullable String adId, @Nullable String adapterKey);

    void destroyAdapter(@NonNull A adapter);

    /**
     * All five arguments are non-null.
     */
    void requestLoad(@NonNull A adapter, @NonNull Activity activity, @NonNull String placement,
                     @NonNull String launchId, @NonNull String correlationId);

    void onPoolShowStarted();

    void notifyPoolLoaded();

    void notifyPoolLoadFailed(@NonNull Yodo1MasError error);

    void notifyPoolLoadDenied(@NonNull String placement);

    /**
     * May be called with a null adapter, so implementations have to accept a close that carries no
     * adapter.
     */
    void notifyPoolClosed(@Nullable A adapter);

    /**
     * The boolean flags are passed as is and failReason may be null.
     */
    void trackPoolShowCalled(boolean called, boolean success, @Nullable String failReason);

    void trackPoolLoadCalled(boolean called, boolean success, @Nullable String failReason);

    /** Track that the pool evaluated whether it had a ready creative. */
    void trackPoolReadyChecked(boolean hasReadyCreative, @Nullable String failReason);

    void setPoolSessionId(@Nullable String sessionId);

    void resetShowStateForPool();

    void notifyPoolShowFailed(@NonNull Yodo1MasError error);

    void updateFullScreenShowingState(boolean showing);

    void payRevenueIfNeeded(@NonNull A adapter);

    /**
     * Pairs with cancelShowWatchdog().
     */
    void startShowWatchdog();

    /** Cancel the timeout armed by {@link #startShowWatchdog()}. */
    void cancelShowWatchdog();

    /**
     * Accepts null as well as an adapter.
     */
    void updateWinAdapter(@Nullable A adapter);
}
