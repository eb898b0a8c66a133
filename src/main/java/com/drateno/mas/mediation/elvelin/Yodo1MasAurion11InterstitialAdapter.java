/*
 * Loads and shows interstitial ads for one unit through A11.INSTANCE and turns its listener events
 * into the mediation base's callbacks. loadInterstitialAdvert clears any previous ad and marks the
 * status LOADING. It then creates, wires and loads a new ad on the main thread, and the shared
 * adListener records ad info and reports load success or failure. Showing needs the ad object to
 * be held and the base to report it loaded. Load failures, show failures and close all release the
 * ad and reset the stored ad info, so the next load starts clean.
 */
package com.drateno.mas.mediation.elvelin;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvelin.sirius.api.AdInfo;
import com.elvelin.sirius.api.InterstitialAd;
import com.elvelin.sirius.api.InterstitialAdListener;
import com.elvelin.sirius.api.LoadError;
import com.elvelin.sirius.api.ShowError;
import com.elvelin.sirius.sdk.A11;
import com.drateno.mas.Yodo1Mas;
import com.drateno.mas.Yodo1MasLog;
import com.drateno.mas.error.Yodo1MasError;
import com.drateno.mas.interstitial.Yodo1MasInterstitialAdapterBase;
import com.drateno.mas.mediation.Yodo1MasAdapterBase;
import com.drateno.mas.utils.Yodo1MasAdRequestTrackUtil;

public class Yodo1MasAurion11InterstitialAdapter extends Yodo1MasInterstitialAdapterBase {
    /**
     * Assigned on the main thread inside the load lambda and cleared by releaseInterstitialAd. It
     * is non-null only from a load request until a failure, close or destroy.
     */
    private InterstitialAd interstitialAd;

    /**
     * One listener instance is attached to every ad this adapter creates, so its callbacks act on
     * the adapter's current fields.
     */
    private final InterstitialAdListener adListener = new InterstitialAdListener() {
        @Override
        public void onInterstitialAdLoadFailed(@NonNull LoadError error) {
            String unitId = getAdUnitId();
            String msg = Yodo1MasAurion11Util.mapLoadError(error);
            Yodo1MasLog.d(TAG, "method: onInterstitialAdFailedToLoad, interstitial: " + unitId + ", error: " + msg);
            // The failed ad is dropped before the error callback, so isInterstitialAdLoaded
            // already returns false when listeners react.
            releaseInterstitialAd();
            Yodo1MasAurion11Util.resetAdInfo(Yodo1MasAurion11InterstitialAdapter.this);
            Yodo1MasError error1 = new Yodo1MasError(-600202, msg);
            // A failed load is tracked with success false, the measured load duration and the
            // mapped message, then reported with code -600202.
            adRequestResult = Yodo1MasAdRequestTrackUtil.getMediationAdRequestResult(Yodo1Mas.AdType.Interstitial,
                    advertCode, adSource, getAdUnitId(), false, getAdLoadDuration(), null, msg);
            callbackError(error1, 0, msg, adRequestResult);
        }

        @Override
        public void onInterstitialAdLoaded(@NonNull AdInfo ad) {
            String unitId = getAdUnitId();
            Yodo1MasLog.d(TAG, "method: onInterstitialAdLoaded, interstitial: " + unitId + ", " + Yodo1MasAurion11Util.formatAdImpressionValue(ad));
            Yodo1MasAurion11AdInfo info = Yodo1MasAurion11Util.toAdInfo(unitId, ad);
            // Ad info is stored before callbackLoad, so listeners told of the load can already
            // read revenue and network data.
            Yodo1MasAurion11Util.applyAdInfo(Yodo1MasAurion11InterstitialAdapter.this, info);
            adRequestResult = Yodo1MasAdRequestTrackUtil.getMediationAdRequestResult(Yodo1Mas.AdType.Interstitial,
                    advertCode, adSource, getAdUnitId(), true, getAdLoadDuration(), null, null);
            callbackLoad(adRequestResult);
        }

        @Override
        public void onInterstitialAdRevenue(@NonNull AdInfo ad) {
            String unitId = getAdUnitId();
            Yodo1MasLog.d(TAG, "method: onInterstitialAdRevenue, interstitial: " + unitId + ", " + Yodo1MasAurion11Util.formatAdImpressionValue(ad));

            // Revenue events only refresh the stored ad info; no mediation callback fires.
            Yodo1MasAurion11AdInfo info = Yodo1MasAurion11Util.toAdInfo(unitId, ad);
            Yodo1MasAurion11Util.applyAdInfo(Yodo1MasAurion11InterstitialAdapter.this, info);
        }

        @Override
        public void onInterstitialAdShowFailed(@Nullable AdInfo info, @NonNull ShowError error) {
            String msg = Yodo1MasAurion11Util.mapShowError(error);
            Yodo1MasLog.d(TAG, "method: onInterstitialAdFailedToShow, error: " + msg);
            releaseInterstitialAd();
            Yodo1MasAurion11Util.resetAdInfo(Yodo1MasAurion11InterstitialAdapter.this);
            // Show failures use code -600201 and pass no tracking result, unlike load failures.
            Yodo1MasError error1 = new Yodo1MasError(-600201, msg);
            callbackError(error1, 0, msg, null);
        }

        @Override
        public void onInterstitialAdClicked(@NonNull AdInfo ad) {
            String unitId = getAdUnitId();
            Yodo1MasLog.d(TAG, "method: onInterstitialAdClicked, interstitial: " + unitId);
            callbackClick();
        }

        @Override
        public void onInterstitialAdShown(@NonNull AdInfo info) {
            String unitId = getAdUnitId();
            Yodo1MasLog.d(TAG, "method: onInterstitialAdShown, interstitial: " + unitId + ", " + Yodo1MasAurion11Util.formatAdImpressionValue(info));
            Yodo1MasAurion11AdInfo adInfo = Yodo1MasAurion11Util.toAdInfo(unitId, info);
            // The impression's ad info replaces what was stored at load time before callbackOpen
            // runs.
            Yodo1MasAurion11Util.applyAdInfo(Yodo1MasAurion11InterstitialAdapter.this, adInfo);
            callbackOpen();
        }

        @Override
        public void onInterstitialAdClosed(@NonNull AdInfo ad) {
            String unitId = getAdUnitId();
            Yodo1MasLog.d(TAG, "method: onInterstitialAdClosed, interstitial: " + unitId);
            releaseInterstitialAd();
            Yodo1MasAurion11Util.resetAdInfo(Yodo1MasAurion11InterstitialAdapter.this);
            callbackClose();
        }
    };


    public Yodo1MasAurion11InterstitialAdapter(Yodo1MasAdapterBase.AdId adId) {
        super(adId);
    }

    /**
     * Clearing the listener first stops a dropped ad from calling back into this adapter.
     */
    private void releaseInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.setListener(null);
            interstitialAd = null;
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        releaseInterstitialAd();
    }

    @Override
    public boolean isInterstitialAdLoaded() {
        // Requires the ad object to be held as well as the base's own loaded check.
        return interstitialAd != null && super.isInterstitialAdLoaded();
    }

    @Override
    public void loadInterstitialAdvert(Activity activity) {
        super.loadInterstitialAdvert(activity);
        String unitId = getAdUnitId();
        if (!TextUtils.isEmpty(unitId) && activity != null) {
            // A request while a load is in flight is ignored rather than starting a second ad.
            if (interstitialStatus == Yodo1MasAdapterBase.AdvertStatus.LOADING) return;

            // Any earlier ad is released before a new one is requested. The status is set before
            // posting to the main thread, so a second call in the meantime sees LOADING.
            destroy();
            Yodo1MasLog.d(TAG, "method: loadInterstitialAdvert, loading interstitial ad...");
            interstitialStatus = Yodo1MasAdapterBase.AdvertStatus.LOADING;
            // This start time feeds getAdLoadDuration in the tracking results built by the load
            // callbacks.
            adLoadStartTimeStamp = System.currentTimeMillis();
            Yodo1MasAurion11Util.runOnMainThread(() -> {
                interstitialAd = A11.INSTANCE.getInterstitialAd(unitId);
                interstitialAd.setListener(adListener);
                interstitialAd.load(activity);
            });
        }
    }

    @Override
    public void showInterstitialAdvertFromActivity(Activity activity) {
        super.showInterstitialAdvertFromActivity(activity);
        if (isInterstitialAdLoaded() && activity != null && interstitialAd != null) {
            Yodo1MasLog.d(TAG, "method: showInterstitialAdvert, show interstitial ad...");
            // The ad is captured now and compared again on the main thread; if it was released or
            // replaced in between, show is skipped.
            final InterstitialAd ad = interstitialAd;
            Yodo1MasAurion11Util.runOnMainThread(() -> {
                if (ad == interstitialAd) {
                    ad.show(activity);
                }
            });
        }
    }
}
