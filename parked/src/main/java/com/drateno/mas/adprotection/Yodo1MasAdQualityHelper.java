/*
 * Exposes the Ad Quality features as static calls that work whether or not the MibeFen SDK is
 * present at runtime. Each call first runs a one-time probe for the SDK. When the SDK is absent,
 * or the implementation throws anything, the call returns a neutral answer: false, the given
 * defaultAd, or nothing. Real work is delegated to the Yodo1MasAdQualityHelperImpl singleton.
 * Callers pass an AdQualityCallback to receive block decisions and to supply session, wait and
 * multi-unit data.
 */
package com.drateno.mas.adprotection;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.engine.MibeFen;
import com.drateno.mas.Yodo1Mas;

import java.lang.ref.WeakReference;

/**
 * Ad Quality helper for ad screening and blocking.
 * Part of the ad protection module.
 *
 * Delegates to {@link Yodo1MasAdQualityHelperImpl} only when the MibeFen SDK
 * is present at runtime.
 */
public final class Yodo1MasAdQualityHelper {

    /**
     * Sent as adQualityGateTimeoutMs in each gate event built by Yodo1MasAdQualityAnalytics.
     */
    public static final long AD_QUALITY_GATE_TIMEOUT_MS = 1000L;

    /**
     * Caches the probe result; null means the SDK has not been probed yet. volatile lets the
     * unlocked read in the double-checked probe see the value written inside the lock.
     */
    private static volatile Boolean sAvailable;

    /**
     * Every method except onAdBlocked has a default, so a caller implements only the block result
     * and overrides what it can supply. The -1 wait default is the value the analytics leave out,
     * and a null round id marks an ad as single-unit there.
     */
    public interface AdQualityCallback {
        void onAdBlocked(boolean isBlocked);

        @Nullable
        default String getAdSessionId() {
            return null;
        }

        default long getGateWaitMs() { return -1L; }

        /**
         * Returns elapsed ms for the current decision hop; defaults to
         * {@link #getGateWaitMs()}.
         */
        default long getGateWaitMs(boolean loadOpportunity) { return getGateWaitMs(); }

        default void onAdAnalyzed() { }

        @Nullable
        default String getAdNetworkUnitId() {
            return null;
        }

        @Nullable
        default String getMultiUnitRoundId() {
            return null;
        }

        default int getMultiUnitPriority() {
            return 0;
        }
    }

    private Yodo1MasAdQualityHelper() {
    }

    /**
     * Initializes the ad quality SDK.
     */
    public static void initialize(@NonNull Context context, @Nullable String appKey, boolean debugMode,
                                  @NonNull String apiKeySource) {
        // An empty app key ends init before the SDK probe even runs.
        if (TextUtils.isEmpty(appKey)) {
            return;
        }
        if (!isAvailable()) {
            return;
        }
        try {
            Yodo1MasAdQualityHelperImpl.getInstance().initialize(context, appKey, debugMode, apiKeySource);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Checks whether the ad SDK instance is blocked by ad quality screening.
     */
    public static boolean isAdBlocked(@NonNull Yodo1Mas.AdType adType, @NonNull Object adInstance) {
        // A missing SDK or any error counts as not blocked, so screening never holds an ad back in
        // those cases.
        if (!isAvailable()) {
            return false;
        }
        try {
            return Yodo1MasAdQualityHelperImpl.getInstance().isAdBlocked(adType, adInstance);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Checks whether ad quality SDK is available.
     */
    public static boolean isAdQualityAvailable() {
        if (!isAvailable()) {
            return false;
        }
        try {
            return Yodo1MasAdQualityHelperImpl.getInstance().isAdQualityAvailable();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Double-checked locking: the first caller probes, and later calls just read the cached
     * Boolean.
     */
    private static boolean isAvailable() {
        if (sAvailable == null) {
            synchronized (Yodo1MasAdQualityHelper.class) {
                if (sAvailable == null) {
                    try {
                        // Touching an MibeFen field fails when the SDK is missing at runtime.
                        WeakReference<Context> probe = MibeFen.a_5;
                        sAvailable = Boolean.TRUE;
                    } catch (NoClassDefFoundError e) {
                        // Only a missing class counts as absence. The FALSE result is cached, so
                        // the SDK is not probed again.
                        sAvailable = Boolean.FALSE;
                    }
                }
            }
        }
        return sAvailable;
    }

    public static boolean isInitialized() {
        if (!isAvailable()) {
            return false;
        }
        try {
            return Yodo1MasAdQualityHelperImpl.getInstance().isInitialized();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Checks whether a native ad object is blocked.
     */
    public static boolean isNativeAdBlocked(@NonNull String adUnitId, @NonNull Object nativeAdObject, @NonNull String networkCode) {
        if (!isAvailable()) {
            return false;
        }
        try {
            return Yodo1MasAdQualityHelperImpl.getInstance().isNativeAdBlocked(adUnitId, nativeAdObject, networkCode);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Monitors an ad. Returns {@code defaultAd} when ad quality is unavailable
     * or monitoring fails.
     */
    @NonNull
    public static Object monitorAd(@NonNull String adUnitId,
                                   @NonNull Yodo1Mas.AdType adType,
                                   @NonNull Object adObject,
                                   @NonNull Object defaultAd,
                                   @Nullable AdQualityCallback callback) {
        // Without the SDK, or if monitoring throws, defaultAd is returned, so the caller still
        // gets a usable object.
        if (!isAvailable()) {
            return defaultAd;
        }
        try {
            return Yodo1MasAdQualityHelperImpl.getInstance().monitorAd(adUnitId, adType, adObject, defaultAd, callback);
        } catch (Throwable ignored) {
            return defaultAd;
        }
    }

    public static void trackAdQualityTimeout(@Nullable Yodo1Mas.AdType adType,
                                             @NonNull String advertCode,
                                             @NonNull String mediationUnitId,
                                             @Nullable String networkUnitId,
                                             @Nullable String adSessionId,
                                             @Nullable String multiUnitRoundId,
                                             int multiUnitUnitPriority,
                                             long gateWaitMs) {
        // This call is not gated by the probe, so timeout analytics are attempted even when the
        // SDK is absent, and any throw is swallowed.
        try {
            Yodo1MasAdQualityAnalytics.trackTimeout(
                    adType,
                    advertCode,
                    mediationUnitId,
                    networkUnitId,
                    adSessionId,
                    multiUnitRoundId,
                    multiUnitUnitPriority,
                    gateWaitMs);
        } catch (Throwable ignored) {
        }
    }

}
