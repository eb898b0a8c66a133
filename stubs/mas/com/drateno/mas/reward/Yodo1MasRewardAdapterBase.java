/* A stand-in of the mediation host (not part of the SDK; no registry serves it), which serves this SDK's ads through the
 * adapter in com.drateno.mas.mediation.elvelin: only the members this adapter calls. */
package com.drateno.mas.reward;

import android.app.Activity;

import com.drateno.mas.ad.Yodo1MasAdAdapterBase;
import com.drateno.mas.mediation.Yodo1MasAdapterBase;

public abstract class Yodo1MasRewardAdapterBase extends Yodo1MasAdAdapterBase {
    protected Yodo1MasAdapterBase.AdvertStatus rewardStatus = Yodo1MasAdapterBase.AdvertStatus.NONE;

    protected Yodo1MasRewardAdapterBase(Yodo1MasAdapterBase.AdId adId) {
        super(adId);
    }

    @Override
    protected void setAdvertStatus(Yodo1MasAdapterBase.AdvertStatus status) {
        rewardStatus = status;
    }

    public boolean isRewardAdLoaded() {
        return rewardStatus == Yodo1MasAdapterBase.AdvertStatus.LOADED;
    }

    public void loadRewardAdvert(Activity activity) {
    }

    public void showRewardAdvertFromActivity(Activity activity) {
    }

    protected void callbackEarned() {
        report("earned", null);
    }
}
