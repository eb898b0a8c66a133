/* A stand-in of the mediation host (not part of the SDK; no registry serves it), which serves this SDK's ads through the
 * adapter in com.drateno.mas.mediation.elvelin: only the members this adapter calls. */
package com.drateno.mas.ad;

import com.drateno.mas.analytics.model.Yodo1MasAdRequestResultInfo;
import com.drateno.mas.error.Yodo1MasError;
import com.drateno.mas.mediation.Yodo1MasAdapterBase;

/**
 * A format adapter of one ad unit. Its callbacks keep its status and reach the host through the AdvertListener the
 * host sets: "loaded", "opened", "clicked", "earned", "closed", or "error" with the error.
 */
public abstract class Yodo1MasAdAdapterBase {
    public interface AdvertListener {
        void onAdvertEvent(String event, Yodo1MasError error);
    }

    protected final String TAG = getClass().getSimpleName();
    private final Yodo1MasAdapterBase.AdId adId;
    protected final String advertCode;
    protected long adLoadStartTimeStamp;
    private AdvertListener advertListener;

    public String adSource;
    public String adSourceUnitId;
    public double ecpm;
    public String currency;
    public String revenuePrecision = "";
    public Yodo1MasAdRequestResultInfo adRequestResult;

    protected Yodo1MasAdAdapterBase(Yodo1MasAdapterBase.AdId adId) {
        this.adId = adId;
        this.advertCode = adId.advertCode;
        updateCurrencyFromAdvertCode();
    }

    public void setAdvertListener(AdvertListener advertListener) {
        this.advertListener = advertListener;
    }

    public String getAdUnitId() {
        return adId.adUnitId;
    }

    /** The stand-in host pays every network in one currency. */
    public void updateCurrencyFromAdvertCode() {
        currency = "USD";
    }

    protected long getAdLoadDuration() {
        return System.currentTimeMillis() - adLoadStartTimeStamp;
    }

    protected abstract void setAdvertStatus(Yodo1MasAdapterBase.AdvertStatus status);

    public void destroy() {
        setAdvertStatus(Yodo1MasAdapterBase.AdvertStatus.NONE);
    }

    protected void callbackLoad(Yodo1MasAdRequestResultInfo result) {
        adRequestResult = result;
        setAdvertStatus(Yodo1MasAdapterBase.AdvertStatus.LOADED);
        report("loaded", null);
    }

    protected void callbackError(Yodo1MasError error, int code, String message, Yodo1MasAdRequestResultInfo result) {
        if (result != null) adRequestResult = result;
        setAdvertStatus(Yodo1MasAdapterBase.AdvertStatus.NONE);
        report("error", error);
    }

    protected void callbackOpen() {
        report("opened", null);
    }

    protected void callbackClick() {
        report("clicked", null);
    }

    protected void callbackClose() {
        setAdvertStatus(Yodo1MasAdapterBase.AdvertStatus.NONE);
        report("closed", null);
    }

    protected void report(String event, Yodo1MasError error) {
        if (advertListener != null) advertListener.onAdvertEvent(event, error);
    }
}
