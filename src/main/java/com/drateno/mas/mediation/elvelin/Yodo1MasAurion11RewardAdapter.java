/*
 * Loads and shows one rewarded ad from the SDK, and forwards its listener events to the base class
 * callbacks for load, error, open, click, reward earned and close. loadRewardAdvert drops any
 * previous ad, marks the status LOADING and stamps the start time. It then, on the main thread,
 * gets a fresh ad for the unit id, attaches the shared listener and starts the load.
 * showRewardAdvertFromActivity shows the ad only while this adapter holds it and the base reports
 * it loaded. Close, load failure and show failure all detach the listener, drop the ad and reset
 * the revenue fields before calling back, so every later show needs a new load.
 */
package com.drateno.mas.mediation.elvelin;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvelin.sirius.api.AdInfo;
import com.elvelin.sirius.api.LoadError;
import com.elvelin.sirius.api.RewardedAd;
import com.elvelin.sirius.api.RewardedAdListener;
import com.elvelin.sirius.api.ShowError;
import com.elvelin.sirius.sdk.A11;
import com.drateno.mas.Yodo1Mas;
import com.drateno.mas.Yodo1MasLog;
import com.drateno.mas.error.Yodo1MasError;
import com.drateno.mas.mediation.Yodo1MasAdapterBase;
import com.drateno.mas.reward.Yodo1MasRewardAdapterBase;
import com.drateno.mas.utils.Yodo1MasAdRequestTrackUtil;

/**
 * Adapts an Elvelin rewarded ad to the MAS reward adapter base. It holds one SDK instance at a
 * time, and every terminal callback releases that instance.
 */
public class Yodo1MasAurion11RewardAdapter extends Yodo1MasRewardAdapterBase {

    /**
     * Set only inside the main-thread block of loadRewardAdvert, and cleared by destroy and by the
     * three terminal events; both isRewardAdLoaded and the show path rely on it.
     */
    private RewardedAd rewardedAd;
    /**
     * A single listener instance is attached to every ad this adapter creates, so each callback
     * reads the adapter's current unit id and fields rather than anything tied to one ad.
     */
    private final RewardedAdListener adListener = new RewardedAdListener() {
        @Override
        public void onRewardedAdClicked(@NonNull AdInfo info) {
            Yodo1MasLog.d(TAG, "method: onRewardedAdClicked, rewarded: " + getAdUnitId());
            callbackClick();
        }

        @Override
        public void onRewardedAdClosed(@NonNull AdInfo info) {
            String rewardedAdUnitId = getAdUnitId();
            Yodo1MasLog.d(TAG, "method: onRewardedAdClosed, rewarded: " + rewardedAdUnitId);
            // The ad is dropped and ecpm reset before callbackClose, so any code that runs from
            // the close callback sees no held ad and a zero ecpm.
            releaseRewardedAd();
            Yodo1MasAurion11Util.resetAdInfo(Yodo1MasAurion11RewardAdapter.this);
            callbackClose();
        }

        @Override
        public void onRewardedAdLoadFailed(@NonNull LoadError loadError) {
            String rewardedAdUnitId = getAdUnitId();
            String mappedError = Yodo1MasAurion11Util.mapLoadError(loadError);
            Yodo1MasLog.d(TAG, "method: onRewardedAdFailedToLoad, rewarded: " + rewardedAdUnitId + ", error: " + mappedError);
            releaseRewardedAd();
            Yodo1MasAurion11Util.resetAdInfo(Yodo1MasAurion11RewardAdapter.this);
            // Load failures use code -600202, which keeps them apart from the -600201 used for
            // show failures below.
            Yodo1MasError error = new Yodo1MasError(-600202, mappedError);
            // The tracking result is stored in the adRequestResult field with success false and
            // the mapped error text, then passed on to callbackError.
            adRequestResult = Yodo1MasAdRequestTrackUtil.getMediationAdRequestResult(
                    Yodo1Mas.AdType.Reward, advertCode, adSource, getAdUnitId(), false, getAdLoadDuration(), null, mappedError);
            callbackError(error, 0, mappedError, adRequestResult);
        }

        @Override
        public void onRewardedAdLoaded(@NonNull AdInfo info) {
            String rewardedAdUnitId = getAdUnitId();
            Yodo1MasLog.d(TAG, "method: onRewardedAdLoaded, rewarded: " + rewardedAdUnitId + ", " + Yodo1MasAurion11Util.formatAdImpressionValue(info));
            // Impression data is applied before callbackLoad, so the adapter's ecpm, currency and
            // source fields are already filled when the load is reported.
            Yodo1MasAurion11Util.applyAdInfo(
                    Yodo1MasAurion11RewardAdapter.this,
                    Yodo1MasAurion11Util.toAdInfo(rewardedAdUnitId, info));
            adRequestResult = Yodo1MasAdRequestTrackUtil.getMediationAdRequestResult(
                    Yodo1Mas.AdType.Reward, advertCode, adSource, getAdUnitId(), true, getAdLoadDuration(), null, null);
            callbackLoad(adRequestResult);
        }

        @Override
        public void onRewardedAdRevenue(@NonNull AdInfo info) {
            String rewardedAdUnitId = getAdUnitId();
            Yodo1MasLog.d(TAG, "method: onRewardedAdRevenue, rewarded: " + rewardedAdUnitId + ", " + Yodo1MasAurion11Util.formatAdImpressionValue(info));
            // A revenue event overwrites the values written at load or show with the impression
            // data from this event.
            Yodo1MasAurion11Util.applyAdInfo(
                    Yodo1MasAurion11RewardAdapter.this,
                    Yodo1MasAurion11Util.toAdInfo(rewardedAdUnitId, info));
        }

        @Override
        public void onRewardedAdRewardEarned(@NonNull AdInfo info) {
            Yodo1MasLog.d(TAG, "method: onRewardedAdEarned, rewarded: " + getAdUnitId());
            callbackEarned();
        }

        @Override
        public void onRewardedAdShowFailed(@Nullable AdInfo info, @NonNull ShowError showError) {
            String mappedError = Yodo1MasAurion11Util.mapShowError(showError);
            Yodo1MasLog.d(TAG, "method: onRewardedAdFailedToShow, error: " + mappedError);
            releaseRewardedAd();
            Yodo1MasAurion11Util.resetAdInfo(Yodo1MasAurion11RewardAdapter.this);
            Yodo1MasError error = new Yodo1MasError(-600201, mappedError);
            // Show failures pass a null request result because no load request is tracked at this
            // point.
            callbackError(error, 0, mappedError, null);
        }

        @Override
        public void onRewardedAdShown(@NonNull AdInfo info) {
            String rewardedAdUnitId = getAdUnitId();
            Yodo1MasLog.d(TAG, "method: onRewardedAdShown, rewarded: " + rewardedAdUnitId + ", " + Yodo1MasAurion11Util.formatAdImpressionValue(info));
            Yodo1MasAurion11Util.applyAdInfo(
                    Yodo1MasAurion11RewardAdapter.this,
                    Yodo1MasAurion11Util.toAdInfo(rewardedAdUnitId, info));
            callbackOpen();
        }
    };

    public Yodo1MasAurion11RewardAdapter(Yodo1MasAdapterBase.AdId adId) {
        super(adId);
    }

    /**
     * The listener is detached before the reference is dropped, so the released ad no longer holds
     * this adapter's listener.
     */
    private void releaseRewardedAd() {
        if (rewardedAd != null) {
            rewardedAd.setListener(null);
            rewardedAd = null;
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        releaseRewardedAd();
    }

    @Override
    public boolean isRewardAdLoaded() {
        // After a terminal event the field is null, so this returns false even if the base status
        // has not caught up.
        return rewardedAd != null && super.isRewardAdLoaded();
    }

    @Override
    public void loadRewardAdvert(@NonNull Activity activity) {
        super.loadRewardAdvert(activity);
        String rewardedAdUnitId = getAdUnitId();
        // A null or empty unit id ends the call after the base load step, leaving the status
        // unchanged.
        if (TextUtils.isEmpty(rewardedAdUnitId)) {
            return;
        }
        // Repeated load calls during a load are ignored, so at most one load is started at a time.
        if (rewardStatus == Yodo1MasAdapterBase.AdvertStatus.LOADING) {
            return;
        }
        destroy();
        Yodo1MasLog.d(TAG, "method: loadRewardAdvert, loading reward ad...");
        rewardStatus = Yodo1MasAdapterBase.AdvertStatus.LOADING;
        adLoadStartTimeStamp = System.currentTimeMillis();
        // The ad is assigned inside this block, so when the caller is off the main thread
        // rewardedAd stays null, and isRewardAdLoaded false, until the posted block runs.
        Yodo1MasAurion11Util.runOnMainThread(() -> {
            rewardedAd = A11.INSTANCE.getRewardedAd(rewardedAdUnitId);
            rewardedAd.setListener(adListener);
            rewardedAd.load(activity);
        });
    }

    @Override
    public void showRewardAdvertFromActivity(@NonNull Activity activity) {
        super.showRewardAdvertFromActivity(activity);
        if (isRewardAdLoaded() && rewardedAd != null) {
            Yodo1MasLog.d(TAG, "method: showRewardAdvert, show reward ad...");
            Yodo1MasAurion11Util.runOnMainThread(() -> {
                // This is checked again because a terminal event or destroy may clear the field
                // between posting this block and running it.
                if (rewardedAd != null) {
                    rewardedAd.show(activity);
                }
            });
        }
    }
}
