/*
 * Decides whether ad analytics events are sent, using process-wide static state held in concurrent
 * collections. shouldTrackAdLoadCalled sends each load error code to its own rule: a null code is
 * always tracked, NotMainThread is never tracked, AdServingLimited and Loading/SkipDueToCachedAd
 * are sent once per key, and SdkNotReady is capped per ad type. Only the SdkNotReady counters can
 * be cleared; the once-only sets last for the whole process.
 */
package com.drateno.mas.analytics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.drateno.mas.Yodo1Mas;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Yodo1MasAnalyticsDedup
 * <p>
 * 集中管理 analytics 去重黑名单规则。
 * - resetSdkNotReadyCounts(): 重置 SdkNotReady 统计
 * - shouldTrackAdServingLimitedForAdType(): AdServingLimited 按 AdType 去重
 * - shouldTrackLoadRejectionForAdType(): Loading/SkipDueToCachedAd 按 AdType+slot 去重
 * - shouldTrackSdkNotReadyForAdType(): SdkNotReady 按 AdType 最多上报 3 次
 * - NotMainThread: 永不上报（硬拦截）
 */
public final class Yodo1MasAnalyticsDedup {

    /**
     * Example: the first three SdkNotReady checks for one ad type return true, and the fourth and
     * later return false until resetSdkNotReadyCounts.
     */
    private static final int SDK_NOT_READY_MAX_TRACK_COUNT = 3;

    /**
     * Set.add returns true only for the first insert, so under concurrent calls exactly one caller
     * per key gets permission to track.
     */
    private static final Set<Yodo1Mas.AdType> adServingLimitedReported =
            Collections.newSetFromMap(new ConcurrentHashMap<Yodo1Mas.AdType, Boolean>());
    /**
     * Keys combine the ad type ordinal with the slot, as built in
     * shouldTrackLoadRejectionForAdType.
     */
    private static final Set<String> loadRejectionReported =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private static final ConcurrentMap<Yodo1Mas.AdType, Integer> sdkNotReadyCounts = new ConcurrentHashMap<>();

    /**
     * 重置 SdkNotReady 计数。
     * AdServingLimited/Loading/SkipDueToCachedAd 的去重记录不清除。
     */
    public static void resetSdkNotReadyCounts() {
        // Only the SdkNotReady counts are cleared, so the once-only rules keep blocking after this
        // call.
        sdkNotReadyCounts.clear();
    }

    /**
     * adReady 上报去重规则，交由 Yodo1MasAdReadyTracker 判断。
     */
    public static boolean shouldReportAdReadyForAdType(
            @NonNull String slotOrPlacementId,
            @Nullable String readyMode,
            boolean isReady) {
        // The ready-check rule is kept entirely in Yodo1MasAdReadyTracker; this class holds no
        // state for it.
        return Yodo1MasAdReadyTracker.shouldTrack(slotOrPlacementId, readyMode, isReady);
    }

    /**
     * adLoad 入口：按错误码决定是否上报。
     */
    public static boolean shouldTrackAdLoadCalled(
            @NonNull Yodo1Mas.AdType adType,
            @Nullable String slotOrPlacementId,
            @Nullable String code) {
        if (code == null) {
            return true;
        }
        if ("NotMainThread".equals(code)) {
            return false;
        }
        if ("AdServingLimited".equals(code)) {
            return shouldTrackAdServingLimitedForAdType(adType);
        }
        if ("Loading".equals(code) || "SkipDueToCachedAd".equals(code)) {
            return shouldTrackLoadRejectionForAdType(adType, slotOrPlacementId);
        }
        if ("SdkNotReady".equals(code)) {
            return shouldTrackSdkNotReadyForAdType(adType);
        }
        // Codes with no matching rule are tracked every time.
        return true;
    }

    /**
     * AdServingLimited 黑名单：同一进程生命周期内相同 AdType 仅发送一次。
     */
    public static boolean shouldTrackAdServingLimitedForAdType(
            @NonNull Yodo1Mas.AdType adType) {
        return adServingLimitedReported.add(adType);
    }

    /**
     * Loading/SkipDueToCachedAd 黑名单：同一 slot/placement + AdType 只发送一次。
     */
    public static boolean shouldTrackLoadRejectionForAdType(
            @NonNull Yodo1Mas.AdType adType,
            @Nullable String slotOrPlacementId) {
        // For example, ordinal 2 with slot "main" gives "2-main"; a null slot and an empty slot
        // both give "2-" and share one entry.
        String key = adType.ordinal() + "-" + (slotOrPlacementId == null ? "" : slotOrPlacementId);
        return loadRejectionReported.add(key);
    }

    /**
     * SdkNotReady 黑名单：每个 AdType 在两次重置之间最多上报 3 次。
     */
    public static boolean shouldTrackSdkNotReadyForAdType(
            @NonNull Yodo1Mas.AdType adType) {
        // Compare-and-set loop: if another thread changes the count between get and putIfAbsent or
        // replace, the update fails and the loop reads the count again, so the cap cannot be
        // exceeded.
        while (true) {
            Integer count = sdkNotReadyCounts.get(adType);
            int current = count != null ? count : 0;
            if (current >= SDK_NOT_READY_MAX_TRACK_COUNT) {
                return false;
            }
            if (count == null
                    ? sdkNotReadyCounts.putIfAbsent(adType, 1) == null
                    : sdkNotReadyCounts.replace(adType, count, current + 1)) {
                return true;
            }
        }
    }

    /**
     * Static-only utility class; it cannot be instantiated.
     */
    private Yodo1MasAnalyticsDedup() {
    }
}
