/* Stand-in (not part of the SDK) for the AppLovin SDK, which is not served: only the members the project calls. */
package com.applovin.adview;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

/** "Shows" by telling the display listener that the ad it was handed is displayed. */
public final class AppLovinInterstitialAdDialog {
    private AppLovinAdDisplayListener displayListener;

    AppLovinInterstitialAdDialog() {}

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) { displayListener = listener; }

    public void setAdClickListener(AppLovinAdClickListener listener) {}

    public void setAdLoadListener(AppLovinAdLoadListener listener) {}

    public void setAdVideoPlaybackListener(AppLovinAdVideoPlaybackListener listener) {}

    public void showAndRender(AppLovinAd ad) {
        if (displayListener != null) displayListener.adDisplayed(ad);
    }
}
