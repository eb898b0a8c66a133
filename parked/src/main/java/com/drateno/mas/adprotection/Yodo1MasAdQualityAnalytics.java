/*
 * Builds and sends the Ad Quality analytics events: SDK init, a screening that let the ad through,
 * a block, and a gate timeout. The ad-level events share helpers that fill the mediation, network,
 * unit and creative fields. They add the session id and multi-unit round fields only when present,
 * and they append the gate timeout and measured wait. Each public method wraps its work in a
 * catch-all, so a JSON or analytics failure is dropped and never reaches the ad flow. Every event
 * goes through Yodo1MasDataAnalytics.trackEvent under a fixed event name.
 */
package com.drateno.mas.adprotection;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.diagnostic.AHAdAnalyzedResult;
import com.mibefen.sdk.engine.listeners.AdAnalyzedInfo;
import com.mibefen.sdk.engine.listeners.AdIncidentInfo;
import com.drateno.mas.Yodo1Mas;
import com.drateno.mas.analytics.Yodo1MasDataAnalytics;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tracks Ad Quality-specific analytics events.
 *
 * Events:
 *   - adQualityInit      — SDK initialization result
 *   - adQualityAnalyzed  — ad quality screening completed
 *   - adQualityBlocked   — ad blocked by quality screening
 *   - adQualityTimeout   — ad quality gate timed out
 */
final class Yodo1MasAdQualityAnalytics {

    private static final String TAG = "Yodo1MasAdQualityAnalyt";

    /**
     * Any advert code outside this set is reported with mediation "DRATENO".
     */
    private static final Set<String> MEDIATOR_CODES = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("APPLOVIN", "ADMOB", "IRONSOURCE")));

    /**
     * The session id is optional: a null or empty value leaves the key out instead of sending an
     * empty string.
     */
    private static void appendAdSessionIdIfPresent(@NonNull JSONObject properties, @Nullable String adSessionId) throws Exception {
        if (TextUtils.isEmpty(adSessionId)) {
            return;
        }
        properties.put("adSessionId", adSessionId);
    }

    /**
     * The configured gate timeout is always sent, but the wait is sent only when it is
     * non-negative. So the -1 from AdQualityCallback's default getGateWaitMs leaves the wait out.
     * Example: 0 is sent as 0, while -1 is omitted.
     */
    private static void appendGateTelemetry(@NonNull JSONObject properties, long gateWaitMs) throws Exception {
        properties.put("adQualityGateTimeoutMs", Yodo1MasAdQualityHelper.AD_QUALITY_GATE_TIMEOUT_MS);
        if (gateWaitMs >= 0L) {
            properties.put("adQualityGateWaitDurationMs", gateWaitMs);
        }
    }

    /**
     * A non-empty round id marks the ad as multi-unit, and only then are the round id and unit
     * priority added. A single-unit ad reports adMultiUnit false with no priority.
     */
    private static void appendMultiUnitFields(@NonNull JSONObject properties,
                                              @Nullable String multiUnitRoundId,
                                              int multiUnitUnitPriority) throws Exception {
        final boolean multiUnit = !TextUtils.isEmpty(multiUnitRoundId);
        properties.put("adMultiUnit", multiUnit);
        if (multiUnit) {
            properties.put("adRoundId", multiUnitRoundId);
            properties.put("adUnitPriority", multiUnitUnitPriority);
        }
    }

    /**
     * Builds the fields shared by the analyzed and blocked events. Network, mediation unit id and
     * creative id come from the SDK metadata, which may be either an incident record or an
     * analyzed record. Any other object, or null, leaves them empty and passes a null network to
     * the display-name lookup.
     */
    @NonNull
    private static JSONObject commonAdLevelProperties(@Nullable Object adMetaData,
                                                      @Nullable Yodo1Mas.AdType adType,
                                                      @NonNull String advertCode,
                                                      @Nullable String adNetworkUnitId) throws Exception {
        AdSdk adNetworkFromMeta = null;
        String unitIdFromMeta = "";
        String creativeIdFromMeta = "";

        if (adMetaData instanceof AdIncidentInfo) {
            AdIncidentInfo meta = (AdIncidentInfo) adMetaData;
            adNetworkFromMeta = meta.getAdNetwork();
            unitIdFromMeta = nonNull(meta.getUnitId());
            creativeIdFromMeta = nonNull(meta.getCreativeId());
        } else if (adMetaData instanceof AdAnalyzedInfo) {
            AdAnalyzedInfo meta = (AdAnalyzedInfo) adMetaData;
            adNetworkFromMeta = meta.getAdNetwork();
            unitIdFromMeta = nonNull(meta.getUnitId());
            creativeIdFromMeta = nonNull(meta.getCreativeId());
        }

        JSONObject properties = new JSONObject();
        // adType is left out when null rather than sent as an empty value.
        if (adType != null) {
            properties.put("adType", adType.getName());
        }
        properties.put("adMediation", mediationForAdvertCode(advertCode));
        // adMediationUnitId comes from the SDK metadata, whereas adNetworkUnitId is the caller's
        // value, sent as empty when null.
        properties.put("adMediationUnitId", unitIdFromMeta);
        properties.put("adNetworkName", Yodo1MasAdQualityNetworkNameUtils.getNetworkDisplayName(adNetworkFromMeta));
        properties.put("adNetworkUnitId", nonNull(adNetworkUnitId));
        properties.put("adCreativeId", creativeIdFromMeta);
        properties.put("adQualityProvider", providerName());
        properties.put("adQualityProviderVersion", providerVersion());
        return properties;
    }

    @NonNull
    private static String mediationForAdvertCode(@NonNull String advertCode) {
        // Example: "ADMOB" is reported as "ADMOB". Any code not in MEDIATOR_CODES, including a
        // different case such as "admob", is reported as "DRATENO".
        return MEDIATOR_CODES.contains(advertCode) ? advertCode : "DRATENO";
    }

    @NonNull
    private static String nonNull(@Nullable String s) {
        return s != null ? s : "";
    }

    @NonNull
    private static String providerName() {
        return "mibefen";
    }

    @NonNull
    private static String providerVersion() {
        return "2.41.0";
    }

    @NonNull
    private static JSONArray toJsonArray(@NonNull List<?> values) {
        // Each element is turned into its string form, and null becomes an empty string, so the
        // array holds only strings.
        JSONArray array = new JSONArray();
        for (Object value : values) {
            array.put(value != null ? value.toString() : "");
        }
        return array;
    }

    /** Tracks an ad quality screening that completed without blocking. */
    public static void trackAnalyzed(@Nullable AdAnalyzedInfo adAnalyzedInfo,
                                     @Nullable Yodo1Mas.AdType adType,
                                     @NonNull String advertCode,
                                     long gateWaitMs,
                                     @Nullable String adNetworkUnitId,
                                     @Nullable String adSessionId,
                                     @Nullable String multiUnitRoundId,
                                     int multiUnitUnitPriority) {
    try {
        JSONObject properties = commonAdLevelProperties(adAnalyzedInfo, adType, advertCode, adNetworkUnitId);
        appendAdSessionIdIfPresent(properties, adSessionId);
        appendMultiUnitFields(properties, multiUnitRoundId, multiUnitUnitPriority);
        // When there is no info or no result, null is put, which org.json treats as removing the
        // key; analyzedResult is then absent from the event.
        AHAdAnalyzedResult analyzedResult = adAnalyzedInfo != null ? adAnalyzedInfo.getAnalyzedResult() : null;
        properties.put("analyzedResult", analyzedResult != null ? analyzedResult.name() : null);
        appendGateTelemetry(properties, gateWaitMs);
        Yodo1MasDataAnalytics.trackEvent("adQualityAnalyzed", properties);
    } catch (Exception ignored) {
    }
}

    /** Tracks an ad blocked by quality screening. */
    public static void trackBlocked(@Nullable AdIncidentInfo adIncidentInfo,
                                    @Nullable Yodo1Mas.AdType adType,
                                    @NonNull String advertCode,
                                    long gateWaitMs,
                                    @Nullable String adNetworkUnitId,
                                    @Nullable String adSessionId,
                                    @Nullable String multiUnitRoundId,
                                    int multiUnitUnitPriority) {
    try {
        JSONObject properties = commonAdLevelProperties(adIncidentInfo, adType, advertCode, adNetworkUnitId);
        appendAdSessionIdIfPresent(properties, adSessionId);
        appendMultiUnitFields(properties, multiUnitRoundId, multiUnitUnitPriority);
        // Block and report reasons become string arrays. A missing info object or a missing array
        // gives an empty array rather than leaving the key out.
        properties.put("blockReasons", toJsonArray(adIncidentInfo != null && adIncidentInfo.getBlockReasons() != null
                ? Arrays.asList(adIncidentInfo.getBlockReasons())
                : Collections.emptyList()));
        properties.put("reportReasons", toJsonArray(adIncidentInfo != null && adIncidentInfo.getReportReasons() != null
                ? Arrays.asList(adIncidentInfo.getReportReasons())
                : Collections.emptyList()));
        // shouldLoadNewAd is false when no incident info is given.
        properties.put("shouldLoadNewAd", adIncidentInfo != null && adIncidentInfo.getShouldLoadNewAd());
        appendGateTelemetry(properties, gateWaitMs);
        Yodo1MasDataAnalytics.trackEvent("adQualityBlocked", properties);
    } catch (Exception ignored) {
    }
}

    /** Tracks ad quality SDK initialization result. */
    public static void trackInit(@NonNull String result, long duration, boolean debugMode,
                                 int errorCode, @NonNull String errorMessage, @NonNull String apiKeySource) {
    // The init event carries no ad-level fields, only the result, timing, key source, debug flag,
    // error and provider.
    try {
        JSONObject properties = new JSONObject();
        properties.put("result", result);
        properties.put("duration", duration);
        properties.put("apiKeySource", apiKeySource);
        properties.put("debug", debugMode);
        properties.put("errorCode", errorCode);
        // The message is capped at 255 UTF-8 bytes, not 255 characters.
        properties.put("errorMessage", truncate(errorMessage, 255));
        properties.put("adQualityProvider", providerName());
        properties.put("adQualityProviderVersion", providerVersion());
        Yodo1MasDataAnalytics.trackEvent("adQualityInit", properties);
    } catch (Exception ignored) {
    }
}

    /** Tracks when the ad quality gate times out before a callback arrives. */
    public static void trackTimeout(@Nullable Yodo1Mas.AdType adType,
                                    @NonNull String advertCode,
                                    @NonNull String mediationUnitId,
                                    @Nullable String networkUnitId,
                                    @Nullable String adSessionId,
                                    @Nullable String multiUnitRoundId,
                                    int multiUnitUnitPriority,
                                    long gateWaitMs) {
    try {
        // A timeout has no SDK metadata, so the network name is sent empty and the mediation unit
        // id comes from the caller.
        JSONObject properties = new JSONObject();
        if (adType != null) {
            properties.put("adType", adType.getName());
        }
        properties.put("adMediation", mediationForAdvertCode(advertCode));
        properties.put("adMediationUnitId", nonNull(mediationUnitId));
        properties.put("adNetworkName", "");
        properties.put("adNetworkUnitId", nonNull(networkUnitId));
        appendAdSessionIdIfPresent(properties, adSessionId);
        appendMultiUnitFields(properties, multiUnitRoundId, multiUnitUnitPriority);
        properties.put("adQualityProvider", providerName());
        properties.put("adQualityProviderVersion", providerVersion());
        appendGateTelemetry(properties, gateWaitMs);
        Yodo1MasDataAnalytics.trackEvent("adQualityTimeout", properties);
    } catch (Exception ignored) {
    }
}

    /**
     * Cuts the string to at most maxBytes UTF-8 bytes without splitting a character. If the byte
     * at the cut is a continuation byte (10xxxxxx), the cut moves back to that character's lead
     * byte. Example: 200 "é" characters take 400 bytes in C3 A9 pairs; with maxBytes 255,
     * bytes[255] is a continuation byte, so end becomes 254 and the result is 127 characters in
     * 254 bytes.
     */
    @NonNull
    private static String truncate(@NonNull String s, int maxBytes) {
        // Byte-aware truncation: the limit applies to the UTF-8 encoded length,
        // not the character count.
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length <= maxBytes) {
            return s;
        }
        int end = maxBytes;
        // end starts in range because the array is longer than maxBytes, so bytes[end] always
        // exists.
        while (end > 0 && (bytes[end] & 0xC0) == 0x80) {
            end--;
        }
        return new String(bytes, 0, end, StandardCharsets.UTF_8);
    }

    private Yodo1MasAdQualityAnalytics() {}
}
