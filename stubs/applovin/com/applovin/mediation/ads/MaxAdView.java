/* Stand-in (not part of the SDK) for the AppLovin MAX mediation SDK, which is not served: only the members the project calls. */
package com.applovin.mediation.ads;

import android.widget.FrameLayout;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdViewConfiguration;
import com.applovin.sdk.AppLovinSdk;

/** A banner view on the context the SDK was first handed; loads as StandInMaxAd says. */
public final class MaxAdView extends FrameLayout {
    private final StandInMaxAd ad;

    public MaxAdView(String adUnitId, MaxAdViewConfiguration configuration) {
        super(AppLovinSdk.getInstance(null).getContext());
        ad = new StandInMaxAd(adUnitId);
    }

    public void setListener(MaxAdViewAdListener listener) { ad.listener = listener; }

    public void setRevenueListener(MaxAdRevenueListener listener) { ad.revenueListener = listener; }

    public void setExtraParameter(String key, String value) { ad.extraParameters.put(key, value); }

    public void setLocalExtraParameter(String key, Object value) { ad.localExtraParameters.put(key, value); }

    public void stopAutoRefresh() {}

    public void loadAd() { ad.load(MaxAdFormat.BANNER); }

    public void destroy() { ad.listener = null; }
}
