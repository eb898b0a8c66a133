/* A stand-in of the mediation host (not part of the SDK; no registry serves it), which serves this SDK's ads through the
 * adapter in com.drateno.mas.mediation.elvelin: only the members this adapter calls. */
package com.drateno.mas.utils;

import com.drateno.mas.Yodo1Mas;
import com.drateno.mas.analytics.model.Yodo1MasAdRequestResultInfo;

public final class Yodo1MasAdRequestTrackUtil {
    private Yodo1MasAdRequestTrackUtil() {}

    @SuppressWarnings("checkstyle:ParameterNumber")
    public static Yodo1MasAdRequestResultInfo getMediationAdRequestResult(Yodo1Mas.AdType adType, String advertCode,
            String adSource, String adUnitId, boolean success, long loadDuration, String adErrorCode, String adErrorMessage) {
        return new Yodo1MasAdRequestResultInfo(adType, advertCode, adSource, adUnitId, success, loadDuration,
                adErrorCode, adErrorMessage);
    }
}
