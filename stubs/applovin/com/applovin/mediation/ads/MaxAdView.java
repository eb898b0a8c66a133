/* Stand-in (not part of the SDK) for the AppLovin MAX mediation SDK, which is not served: only the members the project calls. */
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdViewConfiguration;
import com.applovin.sdk.AppLovinSdk;

/** A banner view on the context the SDK was first handed; loads as StandInMaxAd says, and shows once loaded and on screen. */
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

    /** Loads; a view on screen displays the ad once loaded. */
    public void loadAd() {
        ad.load(MaxAdFormat.BANNER);
        new Handler(Looper.getMainLooper()).post(() -> { if (isAttachedToWindow() && ad.ready) ad.show(MaxAdFormat.BANNER); });
    }

    /** A view that has loaded displays its ad once it is put on screen. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (ad.ready) ad.show(MaxAdFormat.BANNER);
    }

    public void destroy() { ad.listener = null; }
}
