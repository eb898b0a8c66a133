/* Stand-in (not part of the SDK) for the AppLovin SDK, which is not served: only the members the project calls. */
package com.applovin.adview;

import android.content.Context;
import android.view.View;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

/** A banner view: renderAd tells the display listener that the ad it was handed is displayed. */
public class AppLovinAdView extends View {
    private AppLovinAdDisplayListener displayListener;

    public AppLovinAdView(AppLovinSdk sdk, AppLovinAdSize size, Context context) {
        super(context);
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {}

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) { displayListener = listener; }

    public void setAdLoadListener(AppLovinAdLoadListener listener) {}

    public void destroy() {}

    public void renderAd(AppLovinAd ad) {
        if (displayListener != null) displayListener.adDisplayed(ad);
    }
}
