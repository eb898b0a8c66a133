/* Stand-in (not part of the SDK) for the AppLovin SDK, which is not served: only the members the project calls. */
package com.applovin.adview;

import android.os.Handler;
import android.os.Looper;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

/**
 * "Shows" by telling the display listener that the ad it was handed is displayed, then plays it through, 5 s by the
 * main looper's clock: playback begins and ends and the ad is hidden.
 */
public final class AppLovinInterstitialAdDialog {
    private AppLovinAdDisplayListener displayListener;
    private AppLovinAdVideoPlaybackListener videoListener;

    AppLovinInterstitialAdDialog() {}

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) { displayListener = listener; }

    public void setAdClickListener(AppLovinAdClickListener listener) {}

    public void setAdLoadListener(AppLovinAdLoadListener listener) {}

    public void setAdVideoPlaybackListener(AppLovinAdVideoPlaybackListener listener) { videoListener = listener; }

    public void showAndRender(AppLovinAd ad) {
        if (displayListener != null) displayListener.adDisplayed(ad);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (videoListener != null) videoListener.videoPlaybackBegan(ad);
            if (videoListener != null) videoListener.videoPlaybackEnded(ad, 100.0, true);
            if (displayListener != null) displayListener.adHidden(ad);
        }, 5000);
    }
}
