/*
 * Connects the A11.INSTANCE ad library to this mediation layer. It reports the network's code and
 * name, and initializes the library once with the app id, privacy flags, optional test ads and
 * user id. It also points the mediation layer at the interstitial and rewarded adapter classes.
 * Banner, native, app-open and rewarded-interstitial return null, so this network serves no
 * adapter for them. Privacy and user id changes made after startup are pushed straight to
 * A11.INSTANCE.
 */
package com.drateno.mas.mediation.elvelin;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvelin.sirius.api.Privacy;
import com.elvelin.sirius.sdk.A11;
import com.drateno.mas.appopenad.Yodo1MasAppOpenAdapterBase;
import com.drateno.mas.banner.Yodo1MasBannerAdapterBase;
import com.drateno.mas.error.Yodo1MasError;
import com.drateno.mas.helper.Yodo1MasHelper;
import com.drateno.mas.interstitial.Yodo1MasInterstitialAdapterBase;
import com.drateno.mas.mediation.Yodo1MasAdapterBase;
import com.drateno.mas.nativeads.Yodo1MasNativeAdapterBase;
import com.drateno.mas.reward.Yodo1MasRewardAdapterBase;
import com.drateno.mas.rewardedinterstitial.Yodo1MasRewardedInterstitialAdapterBase;

import java.util.Collections;
import java.util.List;

public class Yodo1MasAurion11Adapter extends Yodo1MasAdapterBase {

    @Override
    public String getAdvertCode() {
        return "ELVELIN";
    }

    @Override
    public String networkName() {
        return "Elvelin";
    }

    @Override
    public String getSDKVersion() {
        return "5.0.0-beta.5-SNAPSHOT";
    }

    @Override
    public String getMediationVersion() {
        return "5.0.0-beta.5-SNAPSHOT";
    }

    @Override
    public boolean isMax() {
        return true;
    }

    @NonNull
    private List<String> getHostUrls() {
        // The a11.hostUrl system property overrides the host; otherwise a built-in one is used.
        // The list always holds exactly one entry.
        return Collections.singletonList(System.getProperty("a11.hostUrl", "https://config.drateno.sirius.elvelin.io"));
    }

    @Override
    public void initSDK(@NonNull Activity activity, @NonNull Config config, @Nullable InitCallback listener) {
        super.initSDK(activity, config, listener);
        // An empty or null app id fails with code -600001 and returns before init is set, so a
        // later call with a valid config can still initialize.
        if (TextUtils.isEmpty(config.appId)) {
            if (listener != null) {
                listener.onAdapterInitFailed(getAdvertCode(), new Yodo1MasError(-600001, "config.appId is null"));
            }
            return;
        }

        // Only the first successful call initializes; later calls go straight to the success
        // callback without re-applying privacy or the user id here.
        if (!isInitSDK()) {
            // Privacy flags are applied before init so the library starts with the current consent
            // state.
            updatePrivacy();

            if (Yodo1MasHelper.getInstance().isTestMode() && Yodo1MasHelper.getInstance().isTestDevice()) {
                // Test ads are turned on only when test mode and test device are both set, and the
                // switch runs on the main thread.
                Yodo1MasAurion11Util.runOnMainThread(() -> A11.INSTANCE.setTestAds(true));
            }

            String userIdentifier = Yodo1MasHelper.getInstance().getUserIdentifier();
            if (!TextUtils.isEmpty(userIdentifier)) {
                A11.INSTANCE.getPublisherProvidedSignals().setUserId(userIdentifier);
            }

            A11.INSTANCE.init(activity.getApplication(), config.appId, getHostUrls());
            init = true;
        }

        if (listener != null) {
            listener.onAdapterInitSuccessful(getAdvertCode());
        }
    }

    @Override
    public Class<? extends Yodo1MasInterstitialAdapterBase> interstitialAdapterClass() {
        return Yodo1MasAurion11InterstitialAdapter.class;
    }

    @Override
    public Class<? extends Yodo1MasRewardAdapterBase> rewardAdapterClass() {
        return Yodo1MasAurion11RewardAdapter.class;
    }

    @Override
    public Class<? extends Yodo1MasBannerAdapterBase> bannerAdapterClass() {
        return null;
    }

    @Override
    public Class<? extends Yodo1MasNativeAdapterBase> nativeAdapterClass() {
        return null;
    }

    @Override
    public void updatePrivacy() {
        super.updatePrivacy();

        Privacy privacy = A11.INSTANCE.getPrivacy();
        privacy.setDoNotSell(Yodo1MasHelper.getInstance().isCCPADoNotSell());
        privacy.setChildDirected(Yodo1MasHelper.getInstance().isCOPPAAgeRestricted());
        // GDPR consent goes through buildGdprUserConsent first, while the CCPA and COPPA booleans
        // are passed as they are.
        privacy.setUserConsent(Yodo1MasAurion11Privacy.buildGdprUserConsent(Yodo1MasHelper.getInstance().isGDPRUserConsent()));
    }

    @Override
    public void updateUserIdentifier(String userIdentifier) {
        super.updateUserIdentifier(userIdentifier);

        // An empty identifier is not forwarded, so any earlier user id stays set in A11.INSTANCE.
        if (!TextUtils.isEmpty(userIdentifier)) {
            A11.INSTANCE.getPublisherProvidedSignals().setUserId(userIdentifier);
        }
    }

    @Override
    public Class<? extends Yodo1MasAppOpenAdapterBase> appOpenAdapterClass() {
        return null;
    }

    @Override
    public Class<? extends Yodo1MasRewardedInterstitialAdapterBase> rewardedInterstitialAdapterClass() {
        return null;
    }
}
