/* A stand-in of the mediation host (not part of the SDK; no registry serves it), which serves this SDK's ads through the
 * adapter in com.drateno.mas.mediation.elvelin: only the members this adapter calls. */
package com.drateno.mas.analytics.model;

import com.drateno.mas.Yodo1Mas;

/** The outcome of one ad request, as the host tracks it. */
public final class Yodo1MasAdRequestResultInfo {
    public final Yodo1Mas.AdType adType;
    public final String advertCode;
    public final String adSource;
    public final String adUnitId;
    public final boolean success;
    public final long loadDuration;
    public final String adErrorCode;
    public final String adErrorMessage;

    @SuppressWarnings("checkstyle:ParameterNumber")
    public Yodo1MasAdRequestResultInfo(Yodo1Mas.AdType adType, String advertCode, String adSource, String adUnitId,
                                       boolean success, long loadDuration, String adErrorCode, String adErrorMessage) {
        this.adType = adType;
        this.advertCode = advertCode;
        this.adSource = adSource;
        this.adUnitId = adUnitId;
        this.success = success;
        this.loadDuration = loadDuration;
        this.adErrorCode = adErrorCode;
        this.adErrorMessage = adErrorMessage;
    }
}
