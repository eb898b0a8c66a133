/*
 * Adapts Fyber FairBid rewarded callbacks for the mediation layer. The constructor takes the app's
 * RewardedListener from the params and initializes. rewardListener handles each SDK callback first
 * and then forwards it to the app's listener when there is one. onAvailable builds ad info,
 * attaches an adapter and caches the mediation listener in rewardedAdapter; click, hide and show
 * then report through that cached copy.
 */
package p.haeg.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.mediators.fyber.rewarded.FyberRewardedAd;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.rewarded.RewardedListener;

public class FyberRewardedAdapter extends AdWrapperBase<FyberRewardedAd> {

    public final RewardedListener externalListener;
    /**
     * This stays null until onAvailable runs, so clicks, hides and shows before that point reach
     * only the app's listener.
     */
    public MediationListener rewardedAdapter;

    public FyberRewardedAdapter(@NonNull MediationParams mediationParams) {
        super(mediationParams);
        this.externalListener = (RewardedListener) mediationParams.getListener();
        initialize();
    }

    @Nullable
    @Override
    public Object getInternalListener() {
        return rewardListener;
    }

    @Override
    public void onLoadStart() {

    }

    @Override
    public void onLoadEnd() {

    }

    public final RewardedListener rewardListener = new RewardedListener() {

        @Override
        public void onAvailable(@NonNull String placementId) {
            // Order matters here: the ad info needs the placement id before the adapter is built,
            // and the mediation listener is cached only after attachAdapter.
            reloadAd();
            AdInfo2 adInfo = buildAdInfo(adRef.get(), null, null);
            adInfo.setPlacementId(placementId);
            attachAdapter(new AdLoadBuilder().build(new AdNetworkParams(session, adInfo, adRef, settings, adListener, bidding)));
            rewardedAdapter = getMediationListener();
            if (getMediationListener() != null) {
                getMediationListener().onAdLoaded(adRef.get());
            }
            if (externalListener != null) {
                externalListener.onAvailable(placementId);
            }
        }

        @Override
        public void onClick(@NonNull String placementId) {
            if (rewardedAdapter != null) {
                rewardedAdapter.onAdClicked();
            }
            if (externalListener != null) {
                externalListener.onClick(placementId);
            }
        }

        @Override
        public void onCompletion(@NonNull String placementId, boolean success) {
            // Completion and the callbacks below it are only forwarded; no mediation or session
            // state changes.
            if (externalListener != null) {
                externalListener.onCompletion(placementId, success);
            }
        }

        @Override
        public void onHide(@NonNull String placementId) {
            if (rewardedAdapter != null) {
                rewardedAdapter.onAdClosed();
            }
            if (externalListener != null) {
                externalListener.onHide(placementId);
            }
        }

        @Override
        public void onRequestStart(@NonNull String placementId, @NonNull String requestId) {
            if (externalListener != null) {
                externalListener.onRequestStart(placementId, requestId);
            }
        }

        @Override
        public void onShow(@NonNull String placementId, @NonNull ImpressionData impressionData) {
            // The session is marked shown right away, while the mediation notification is handed
            // to ClassChecker.post rather than called inline.
            session.markShown();
            ClassChecker.post(this::notifyShown);
            if (externalListener != null) {
                externalListener.onShow(placementId, impressionData);
            }
        }

        @Override
        public void onShowFailure(@NonNull String placementId, @NonNull ImpressionData impressionData) {
            if (externalListener != null) {
                externalListener.onShowFailure(placementId, impressionData);
            }
        }

        @Override
        public void onUnavailable(@NonNull String placementId) {
            if (externalListener != null) {
                externalListener.onUnavailable(placementId);
            }
        }

        private void notifyShown() {
            if (rewardedAdapter != null) {
                // No ad object is passed with the shown notification.
                rewardedAdapter.onAdShown(null);
            }
        }
    };

    @NonNull
    @Override
    public AdInfo2 buildAdInfo(FyberRewardedAd adWrapper, String ad, Object adType) {
        // The wrapper itself is passed in the container slot, and the ad unit id is its placement
        // id; ad data is null when called from onAvailable.
        var adInfo = new AdInfo2(AdSdk.FYBER, adWrapper, AdFormat.REWARDED, adWrapper.getPlacementId());
        adInfo.setAdData(ad);
        return adInfo;
    }


    @Override
    public void onReset() {

    }
}
