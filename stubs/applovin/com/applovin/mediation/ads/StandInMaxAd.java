/* Stand-in (not part of the SDK) for the AppLovin MAX mediation SDK, which is not served: only the members the project calls. */
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import java.util.HashMap;
import java.util.Map;

/**
 * What the stand-in's interstitial, rewarded ad and banner view share: "loadAd" posts onAdLoaded (an ad for the
 * unit id, at the revenue given as the local extra "revenue", else 0) to the main looper; "showAd" calls
 * onAdDisplayed and hands the ad to the revenue listener as well. Extra parameters are kept.
 */
final class StandInMaxAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    final String adUnitId;
    final Map<String, String> extraParameters = new HashMap<>();
    final Map<String, Object> localExtraParameters = new HashMap<>();
    MaxAdListener listener;
    MaxAdRevenueListener revenueListener;
    boolean ready;

    StandInMaxAd(String adUnitId) { this.adUnitId = adUnitId; }

    void load(MaxAdFormat format) {
        MaxAd ad = ad(format);
        main.post(() -> {
            ready = true;
            if (listener != null) listener.onAdLoaded(ad);
        });
    }

    MaxAd show(MaxAdFormat format) {
        MaxAd ad = ad(format);
        ready = false;
        if (listener != null) listener.onAdDisplayed(ad);
        if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        return ad;
    }

    /** A fullscreen ad plays to its end, 5 s by the main looper's clock: a rewarded ad's user is rewarded, then the ad is hidden. */
    void playToEnd(MaxAd ad) {
        main.postDelayed(() -> {
            if (listener instanceof MaxRewardedAdListener) ((MaxRewardedAdListener) listener).onUserRewarded(ad, new MaxReward() {});
            if (listener != null) listener.onAdHidden(ad);
        }, 5000);
    }

    private MaxAd ad(MaxAdFormat format) {
        Object revenue = localExtraParameters.get("revenue");
        double value = revenue instanceof Number ? ((Number) revenue).doubleValue() : 0.0;
        return new MaxAd() {
            @Override public MaxAdFormat getFormat() { return format; }
            @Override public String getSize() { return null; }
            @Override public String getNetworkName() { return "stand-in"; }
            @Override public String getNetworkPlacement() { return adUnitId; }
            @Override public String getPlacement() { return adUnitId; }
            @Override public String getCreativeId() { return adUnitId; }
            @Override public String getAdReviewCreativeId() { return null; }
            @Override public double getRevenue() { return value; }
            @Override public String getRevenuePrecision() { return "exact"; }
            @Override public String getDspName() { return null; }
            @Override public String getDspId() { return null; }
        };
    }
}
