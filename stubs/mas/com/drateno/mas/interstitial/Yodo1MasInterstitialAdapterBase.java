/* A stand-in of the mediation host (not part of the SDK; no registry serves it), which serves this SDK's ads through the
 * adapter in com.drateno.mas.mediation.elvelin: only the members this adapter calls. */
package com.drateno.mas.interstitial;

import android.app.Activity;

import com.drateno.mas.ad.Yodo1MasAdAdapterBase;
import com.drateno.mas.mediation.Yodo1MasAdapterBase;

public abstract class Yodo1MasInterstitialAdapterBase extends Yodo1MasAdAdapterBase {
    protected Yodo1MasAdapterBase.AdvertStatus interstitialStatus = Yodo1MasAdapterBase.AdvertStatus.NONE;

    protected Yodo1MasInterstitialAdapterBase(Yodo1MasAdapterBase.AdId adId) {
        super(adId);
    }

    @Override
    protected void setAdvertStatus(Yodo1MasAdapterBase.AdvertStatus status) {
        interstitialStatus = status;
    }

    public boolean isInterstitialAdLoaded() {
        return interstitialStatus == Yodo1MasAdapterBase.AdvertStatus.LOADED;
    }

    public void loadInterstitialAdvert(Activity activity) {
    }

    public void showInterstitialAdvertFromActivity(Activity activity) {
    }
}
