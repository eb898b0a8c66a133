/*
 * Builds and sends one adRequestV2 analytics event for the outcome of a single AppLovin multi-unit
 * request. trackUnitRequest marks the record as multi-unit with its round and priority, then fills
 * success or failure fields. It adds exactly one mediation row plus any waterfall entries from the
 * result, sends the JSON through Yodo1MasDataAnalytics and logs a one-line summary. Any exception
 * inside is caught and dropped, so reporting never throws to the caller.
 */
package com.drateno.mas.multiunit;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.drateno.mas.Yodo1Mas;
import com.drateno.mas.Yodo1MasLog;
import com.drateno.mas.analytics.Yodo1MasDataAnalytics;
import com.drateno.mas.analytics.model.Yodo1MasAdRequestResultInfo;
import com.drateno.mas.analytics.model.Yodo1MasAdRequestTrackData;
import com.drateno.mas.error.Yodo1MasError;

/**
 * Sends one {@code adRequestV2} event for a single AppLovin multi-unit request.
 */
public final class Yodo1MasMultiUnitAnalyticsReporter {

    private static final String TAG = "Yodo1MasMultiUnit";

    /**
     * Static-only helper; never instantiated.
     */
    private Yodo1MasMultiUnitAnalyticsReporter() {
    }

    public static void trackUnitRequest(@NonNull Yodo1Mas.AdType adType,
                                        @Nullable String adSessionId,
                                        @NonNull String adRoundId,
                                        int adUnitPriority,
                                        @NonNull String name,
                                        @NonNull String adMediationUnitId,
                                        @Nullable String adSourceId,
                                        @Nullable String adSourceUnitId,
                                        @Nullable Yodo1MasAdRequestResultInfo result,
                                        @Nullable Yodo1MasError error,
                                        long durationMs,
                                        @Nullable String networkConnectivity) {
        try {
            // Success depends only on error being null; a non-null result with an error code still
            // counts as success.
            boolean success = error == null;

            Yodo1MasAdRequestTrackData trackData = new Yodo1MasAdRequestTrackData();
            trackData.adType = adType;
            trackData.adSessionId = adSessionId;
            trackData.adDuration = durationMs;
            trackData.adMultiUnit = true;
            trackData.adRoundId = adRoundId;
            trackData.adUnitPriority = adUnitPriority;
            // A null connectivity value is sent as "unknown".
            trackData.networkConnectivity = networkConnectivity != null ? networkConnectivity : "unknown";

            if (success) {
                trackData.adResult = Yodo1MasDataAnalytics.AdResult.SUCCESS;
                // The result's mediation name is preferred, with the name parameter as fallback.
                trackData.adCurrentMediation = result != null && result.adCurrentMediation != null
                        ? result.adCurrentMediation : name;
                trackData.adMediationUnitId = adMediationUnitId;
                trackData.adCurrentSource = result != null && result.adCurrentSource != null
                        ? result.adCurrentSource : "";
                // The source unit id field is filled from the adSourceId parameter, not from
                // adSourceUnitId.
                trackData.adSourceUnitId = adSourceId != null ? adSourceId : "";
                // The network unit id takes adSourceId when it is non-empty, else adSourceUnitId,
                // else the mediation unit id. For example, adSourceId "" and adSourceUnitId null
                // give adMediationUnitId.
                trackData.adNetworkUnitId = !TextUtils.isEmpty(adSourceId) ? adSourceId
                        : adSourceUnitId != null ? adSourceUnitId : adMediationUnitId;
                trackData.adCreativeId = result != null && result.adCreativeId != null
                        ? result.adCreativeId : "";
            } else {
                // On failure the mediation, source and creative fields stay empty.
                trackData.adResult = Yodo1MasDataAnalytics.AdResult.FAIL;
                trackData.adCurrentMediation = "";
                trackData.adMediationUnitId = "";
                trackData.adCurrentSource = "";
                trackData.adSourceUnitId = "";
                trackData.adNetworkUnitId = "";
                trackData.adCreativeId = "";
                if (error != null) {
                    // The integer error code is turned into a string by concatenation.
                    trackData.adErrorCode = "" + error.getCode();
                    trackData.adErrorMessage = error.getMessage();
                } else if (result != null) {
                    trackData.adErrorCode = result.adErrorCode;
                    trackData.adErrorMessage = result.adErrorMessage;
                }
            }

            // One mediation row for this unit.
            Yodo1MasAdRequestTrackData.Yodo1MasMediationInfo mediationInfo =
                    new Yodo1MasAdRequestTrackData.Yodo1MasMediationInfo(result);
            // The row is built from the result, and any blank name or unit id is filled from the
            // parameters.
            if (TextUtils.isEmpty(mediationInfo.name)) {
                mediationInfo.name = name;
            }
            if (TextUtils.isEmpty(mediationInfo.unitId)) {
                mediationInfo.unitId = adMediationUnitId;
            }
            // The row's result and duration mirror the request-level values.
            mediationInfo.adResult = trackData.adResult.name;
            mediationInfo.duration = durationMs;
            mediationInfo.adUnitPriority = adUnitPriority;
            if (!success) {
                // Fall back to the request's error when the mediation row has none.
                if (TextUtils.isEmpty(mediationInfo.errorCode)) {
                    // On failure, a row without its own error takes the request's code and
                    // message.
                    mediationInfo.errorCode = trackData.adErrorCode;
                }
                if (TextUtils.isEmpty(mediationInfo.errorMessage)) {
                    mediationInfo.errorMessage = trackData.adErrorMessage;
                }
            }
            // Keyed by the row's name, so the event carries exactly one mediation entry.
            trackData.mediationList.put(mediationInfo.name, mediationInfo);

            // Waterfall entries are copied only when the result has them.
            if (result != null && result.waterfallInfoList != null) {
                trackData.waterfallList.addAll(result.waterfallInfoList);
            }

            Yodo1MasDataAnalytics.trackAdRequestV2(trackData.toTrackJson());
            // The log shows "-" when there is no ad-quality result.
            String adQualityResult = result != null && !TextUtils.isEmpty(result.adQualityResult)
                    ? result.adQualityResult : "-";
            Yodo1MasLog.d(TAG, "adType=" + adType.getName()
                    + " multi-unit adRequestV2 — unit=" + adMediationUnitId
                    + " priority=" + adUnitPriority
                    + " round=" + adRoundId
                    + " result=" + trackData.adResult.name
                    + " errorCode=" + (success ? "0" : trackData.adErrorCode)
                    + " durationMs=" + durationMs
                    + " aq=" + adQualityResult);
        } catch (Exception ignored) {}
    }
}
