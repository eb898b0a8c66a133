/*
 * Adapts AdColony banner callbacks for the mediation layer. The constructor takes the app's own
 * AdColonyAdViewListener from the mediation params and then calls initialize().
 * getInternalListener hands out adViewListener, which does the SDK's own work and then forwards
 * each callback to the app's listener when there is one. Filling a request is the main path: it
 * stores the view on the wrapper, builds ad info from it, attaches an AdViewHolder and reports the
 * load to the mediation listener.
 */
package p.haeg.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adcolony.sdk.AdColonyAdView;
import com.adcolony.sdk.AdColonyAdViewListener;
import com.adcolony.sdk.AdColonyZone;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.mediators.adcolony.banner.AdColonyBannerWrapper;

public class AdColonyBannerAdapter extends AdWrapperBase<AdColonyBannerWrapper> {

    /**
     * The app's listener, or null when the mediation params carried none; every forward below
     * checks for null first.
     */
    public final AdColonyAdViewListener externalListener;

    public AdColonyBannerAdapter(@NonNull MediationParams mediationParams) {
        super(mediationParams);
        // The cast assumes the params hold an AdColonyAdViewListener, and any other listener type
        // throws ClassCastException here.
        this.externalListener = (AdColonyAdViewListener) mediationParams.getListener();
        // Field initializers run before the constructor body, so adViewListener already exists
        // when initialize() runs.
        initialize();
    }

    @Nullable
    @Override
    public Object getInternalListener() {
        return adViewListener;
    }

    @Override
    public void onLoadStart() {

    }

    @Override
    public void onLoadEnd() {

    }

    public final AdColonyAdViewListener adViewListener = new AdColonyAdViewListener() {

        @Override
        public void onClicked(AdColonyAdView ad) {
            super.onClicked(ad);
            if (externalListener != null) {
                externalListener.onClicked(ad);
            }
        }

        @Override
        public void onClosed(AdColonyAdView ad) {
            super.onClosed(ad);
            // A closed banner is reported to the mediation listener as onStop before the app hears
            // about it.
            if (getMediationListener() != null) {
                getMediationListener().onStop();
            }
            if (externalListener != null) {
                externalListener.onClosed(ad);
            }
        }

        @Override
        public void onLeftApplication(AdColonyAdView ad) {
            super.onLeftApplication(ad);
            if (externalListener != null) {
                externalListener.onLeftApplication(ad);
            }
        }

        @Override
        public void onOpened(AdColonyAdView ad) {
            super.onOpened(ad);
            if (externalListener != null) {
                externalListener.onOpened(ad);
            }
        }

        @Override
        public void onRequestFilled(AdColonyAdView ad) {
            // This must come before buildAdInfo, which reads the zone id from the wrapper's stored
            // AdColonyAdView.
            adRef.get().setAdColonyAdView(ad);
            reloadAd();
            AdInfo2 adInfo = buildAdInfo(adRef.get(), null, null);
            AdNetworkParams adMobParams = new AdNetworkParams(session, adInfo, ad, settings, adListener, bidding);
            adMobParams.setContainer(adRef.get().getContainer());
            attachAdapter(new AdViewHolder(adMobParams));
            // The mediation listener learns of the load only after the adapter is attached, so the
            // holder is already in place when it reacts.
            if (getMediationListener() != null) {
                getMediationListener().onAdLoaded(ad);
            }
            if (externalListener != null) {
                externalListener.onRequestFilled(ad);
            }
        }

        @Override
        public void onRequestNotFilled(AdColonyZone zone) {
            super.onRequestNotFilled(zone);
            if (externalListener != null) {
                externalListener.onRequestNotFilled(zone);
            }
        }
    };

    @NonNull
    @Override
    public AdInfo2 buildAdInfo(AdColonyBannerWrapper adWrapper, String ad, Object adType) {
        // The ad unit id in the ad info is the AdColony zone id, and the ad and adType arguments
        // are ignored.
        return new AdInfo2(AdSdk.ADCOLONY, adWrapper.getContainer(), AdFormat.BANNER, adWrapper.getAdColonyAdView().getZoneId());
    }


    @Override
    public void onReset() {

    }
}
