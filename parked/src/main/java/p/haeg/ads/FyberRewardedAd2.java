/*
 * Connects a Fyber rewarded MRAID ad to the SDK's feature pipeline. The constructor builds a
 * network request from the feature params and request data tagged
 * FYBER_REWARDED_MRAID_AUDIO_TRACK. It then looks up the Fyber rewarded adapter from the registry
 * and starts verification. initPlayer creates the AdPlayer used for tracking. When an ad loads
 * with a WebView, an end-card dialog is created whose WebView goes to blockChecker.
 */
package p.haeg.ads;

import android.app.Activity;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdDataType;
import com.mibefen.sdk.engine.adformat.AdFormat;

/**
 * Fyber rewarded ad api
 */
public class FyberRewardedAd2 extends BaseAdAdapter {


    public FyberRewardedAdapter rewardedAdapter;

    public FyberRewardedAd2(@NonNull AdNetworkParams params) {
        super(params, new AdNetworkRequest(new FeaturesParams(params.getCoroutineScope(), params.getAdUnitId(), AdSdk.FYBER, PlayerMuterHolder.INSTANCE.getPlayerMuter(), AdFormat.REWARDED, params.getConfig().getPlayerType(), params.getConfig().getDisplayActivities(),
                new AdRequestHolder(new AdRequestData(AdSdk.FYBER, AdFormat.REWARDED, AdDataType.MRAID, params.getAdUnitId(), AdObjectType.FYBER_REWARDED_MRAID_AUDIO_TRACK, ti.h1_2.a(), ti.h1_2.c(), AdObjectType.FYBER_REWARDED_MRAID_AUDIO_TRACK.toString(), PlayerConfigOwner.AD, null)), null)), false);
        // The lookup must happen before any load, because onAdLoaded dereferences rewardedAdapter.
        // The cast fails if the registry returns another adapter type.
        initRewardedAdapter();
        startAdVerification(params.getAdObject(), params.getConfig(), AdInfoType.REWARDED_AD_MRAID, null);
    }

    public final void initRewardedAdapter() {
        AdManagerRegistry adapterFactory = AdManagerRegistry.getInstance();
        rewardedAdapter = (FyberRewardedAdapter) adapterFactory.getAdapter(AdSdk.FYBER, AdFormat.REWARDED);
    }

    @Override
    public void initPlayer(Object requestData, AdInfo2 adInfo2) {
        // The request data must be a PlayerAdData, or the cast throws.
        adWrapper = new AdPlayer(requestData, getFeatures(), adInfo2, (PlayerAdData) getAdRequest().getRequestData(), getEventBus());
    }

    @Override
    public void onActivityAttached(@Nullable Activity activity) {
        super.onActivityAttached(activity);
        if (activity != null) {
            // ON_AD_PLAYER_DATA_READY is posted only for a non-null activity.
            getEventBus().post(AdEvent2.ON_AD_PLAYER_DATA_READY, activity);
        }
    }

    @Override
    public void resumeTracking() {
        // adWrapper must already have been created by initPlayer.
        this.adWrapper.resumeTracking();
    }

    @Override
    public void onAdLoaded(@Nullable Object adObject) {
        super.onAdLoaded(adObject);
        PlayerAdData playerRequestData = (PlayerAdData) getAdRequest().getRequestData();
        // Without request data or a WebView, no end card is created.
        if (playerRequestData != null && playerRequestData.getWebView() != null) {
            // The end-card configuration is taken from the adapter's config for this player id and
            // the rewarded format.
            EndCardDialogFactory.create(AdObjectType.FYBER_REWARDED_WEBVIEW, WebView.class, playerRequestData.getWebView(), rewardedAdapter.getAdConfig().getActualMd(adWrapper.getPlayerId(), AdFormat.REWARDED), this::showWebView);
        }
    }

    private void showWebView(WebView webView) {
        blockChecker.check(webView);
    }
}
