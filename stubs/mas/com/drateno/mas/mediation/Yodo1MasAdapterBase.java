/* A stand-in of the mediation host (not part of the SDK; no registry serves it), which serves this SDK's ads through the
 * adapter in com.drateno.mas.mediation.elvelin: only the members this adapter calls. */
package com.drateno.mas.mediation;

import android.app.Activity;

import com.drateno.mas.appopenad.Yodo1MasAppOpenAdapterBase;
import com.drateno.mas.banner.Yodo1MasBannerAdapterBase;
import com.drateno.mas.error.Yodo1MasError;
import com.drateno.mas.interstitial.Yodo1MasInterstitialAdapterBase;
import com.drateno.mas.nativeads.Yodo1MasNativeAdapterBase;
import com.drateno.mas.reward.Yodo1MasRewardAdapterBase;
import com.drateno.mas.rewardedinterstitial.Yodo1MasRewardedInterstitialAdapterBase;

/**
 * One ad network as the host sees it: the host creates it, calls initSDK with the network's config, and creates
 * the network's format adapters from the classes it names, each with an AdId.
 */
public abstract class Yodo1MasAdapterBase {
    public enum AdvertStatus { NONE, LOADING, LOADED }

    /** The network's config as the host hands it on. */
    public static class Config {
        public final String appId;

        public Config(String appId) {
            this.appId = appId;
        }
    }

    public interface InitCallback {
        void onAdapterInitSuccessful(String advertCode);

        void onAdapterInitFailed(String advertCode, Yodo1MasError error);
    }

    /** Which network and which of its ad units a format adapter serves. */
    public static final class AdId {
        public final String advertCode;
        public final String adUnitId;

        public AdId(String advertCode, String adUnitId) {
            this.advertCode = advertCode;
            this.adUnitId = adUnitId;
        }
    }

    protected boolean init;

    public abstract String getAdvertCode();

    public abstract String networkName();

    public abstract String getSDKVersion();

    public abstract String getMediationVersion();

    public abstract boolean isMax();

    public boolean isInitSDK() {
        return init;
    }

    public void initSDK(Activity activity, Config config, InitCallback listener) {
    }

    public void updatePrivacy() {
    }

    public void updateUserIdentifier(String userIdentifier) {
    }

    public abstract Class<? extends Yodo1MasInterstitialAdapterBase> interstitialAdapterClass();

    public abstract Class<? extends Yodo1MasRewardAdapterBase> rewardAdapterClass();

    public abstract Class<? extends Yodo1MasBannerAdapterBase> bannerAdapterClass();

    public abstract Class<? extends Yodo1MasNativeAdapterBase> nativeAdapterClass();

    public abstract Class<? extends Yodo1MasAppOpenAdapterBase> appOpenAdapterClass();

    public abstract Class<? extends Yodo1MasRewardedInterstitialAdapterBase> rewardedInterstitialAdapterClass();
}
