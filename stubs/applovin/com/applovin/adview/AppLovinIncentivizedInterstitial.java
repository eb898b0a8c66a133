/* Stand-in (not part of the SDK) for the AppLovin SDK, which is not served: only the members the project calls. */
package com.applovin.adview;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

/**
 * A rewarded ad: preload "loads" through the ad service of the SDK; show tells the display listener, then plays the
 * video through on the main looper: the reward is verified, playback ends and the ad is hidden.
 */
public final class AppLovinIncentivizedInterstitial {
    private final String zoneId;
    private final AppLovinSdk sdk;
    private AppLovinAd ad;

    private AppLovinIncentivizedInterstitial(String zoneId, AppLovinSdk sdk) {
        this.zoneId = zoneId;
        this.sdk = sdk;
    }

    public static AppLovinIncentivizedInterstitial create(AppLovinSdk sdk) { return new AppLovinIncentivizedInterstitial(null, sdk); }

    public static AppLovinIncentivizedInterstitial create(String zoneId, AppLovinSdk sdk) { return new AppLovinIncentivizedInterstitial(zoneId, sdk); }

    public void preload(AppLovinAdLoadListener listener) {
        AppLovinAdLoadListener keep = new AppLovinAdLoadListener() {
            @Override public void adReceived(AppLovinAd received) {
                ad = received;
                if (listener != null) listener.adReceived(received);
            }

            @Override public void failedToReceiveAd(int errorCode) {
                if (listener != null) listener.failedToReceiveAd(errorCode);
            }
        };
        if (zoneId == null) sdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, keep);
        else sdk.getAdService().loadNextAdForZoneId(zoneId, keep);
    }

    public boolean isAdReadyToDisplay() { return ad != null; }

    public void show(Activity activity, AppLovinAdRewardListener rewardListener, AppLovinAdVideoPlaybackListener videoListener,
                     AppLovinAdDisplayListener displayListener, AppLovinAdClickListener clickListener) {
        if (displayListener != null) displayListener.adDisplayed(ad);
        AppLovinAd shown = ad;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (videoListener != null) videoListener.videoPlaybackBegan(shown);
            if (rewardListener != null) rewardListener.userRewardVerified(shown, java.util.Collections.emptyMap());
            if (videoListener != null) videoListener.videoPlaybackEnded(shown, 100.0, true);
            if (displayListener != null) displayListener.adHidden(shown);
        });
    }
}
