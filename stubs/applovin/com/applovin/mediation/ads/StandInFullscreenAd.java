/* Stand-in (not part of the SDK) for the AppLovin MAX mediation SDK, which is not served: only the members the project calls. */
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAdRevenueListener;

/**
 * What the interstitial and the rewarded ad share: they load and show as StandInMaxAd says and play to their end once
 * shown; ready from a load until shown.
 */
abstract class StandInFullscreenAd {
    final StandInMaxAd ad;

    StandInFullscreenAd(String adUnitId) { ad = new StandInMaxAd(adUnitId); }

    public void setRevenueListener(MaxAdRevenueListener listener) { ad.revenueListener = listener; }

    public void setExtraParameter(String key, String value) { ad.extraParameters.put(key, value); }

    public void setLocalExtraParameter(String key, Object value) { ad.localExtraParameters.put(key, value); }

    public void loadAd() { ad.load(null); }

    public boolean isReady() { return ad.ready; }

    public void showAd() { ad.playToEnd(ad.show(null)); }

    public void destroy() { ad.listener = null; }
}
