/* Stand-in (not part of the SDK) for the AppLovin MAX mediation SDK, which is not served: only the members the project calls. */
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAdListener;

public final class MaxInterstitialAd extends StandInFullscreenAd {
    public MaxInterstitialAd(String adUnitId) { super(adUnitId); }

    public void setListener(MaxAdListener listener) { ad.listener = listener; }
}
