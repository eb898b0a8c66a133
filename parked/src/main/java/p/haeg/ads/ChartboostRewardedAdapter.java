/*
 * Tracks a displayed Chartboost rewarded ad. Static helpers build the adapter request before super
 * runs: Chartboost's ad activities, the rewarded format and a ChartboostMediaPlayer that wraps an
 * ExoPlayer tracker and a request holder around one shared AdRequestData. When the activity is
 * shown, the adapter publishes any player view it finds on the event bus and reports a VAST
 * display event to the extractor. Player data that arrives through onPlayerDataReady is passed on
 * to processAdObject.
 */
package p.haeg.ads;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdDataType;
import com.mibefen.sdk.engine.adformat.AdFormat;

public class ChartboostRewardedAdapter extends AdNetworkAdapter {

    public ChartboostAdHandler rewardedAd;

    public ChartboostRewardedAdapter(@NonNull AdNetworkParams params) {
        // The helpers are static because they are called inside the super argument list, where no
        // instance exists yet.
        super(params, createAdapterConfig(params), false);
        // The rewarded config is loaded before prepare, and reportVastDisplayed later reads its
        // VAST config.
        initRewardedAd();
        prepare(null, params.getAdInfo(), null);
    }

    public static AdNetworkRequest createAdapterConfig(AdNetworkParams params) {
        return new AdNetworkRequest(new FeaturesParams(params.getAdReference(),
                params.getSession(),
                AdSdk.CHARTBOOST,
                ChartboostParams.INSTANCE.getAdActivities(),
                AdFormat.REWARDED,
                params.getAdInfo().getAdUnitId(),
                params.getAdInfo().getRequestId(),
                createMediaPlayerConfig(params),
                null));
    }

    public static PlayerMuter createMediaPlayerConfig(AdNetworkParams params) {
        // A single AdRequestData instance is shared by the tracker and the holder below, so both
        // describe the same rewarded JSON request.
        AdRequestData adRequestData = new AdRequestData(AdSdk.CHARTBOOST, AdFormat.REWARDED, AdDataType.JSON, params.getSession(), AdObjectType.CHARTBOOST_REWARDED_MEDIA_PLAYER, SdkState.DeviceSettings.getPlayerConfig(), SdkState.DeviceSettings.getPlayerFallbackConfig(), null, PlayerConfigOwner.AD, null);
        ExoPlayerAdTracker exoPlayerAdTracker = new ExoPlayerAdTracker(adRequestData);
        AdRequestHolder2 adRequestHolder = new AdRequestHolder2(adRequestData);
        return new ChartboostMediaPlayer(exoPlayerAdTracker, adRequestHolder);
    }

    public final void initRewardedAd() {
        rewardedAd = (ChartboostAdHandler) AdManagerRegistry.getInstance().getConfig(AdSdk.CHARTBOOST, AdFormat.REWARDED);
    }

    @Override
    public void onActivityShown(@Nullable Activity activity) {
        super.onActivityShown(activity);
        // The player view lookup runs before the null check, so only the VAST display report is
        // skipped for a null activity.
        attachPlayerView(activity);
        if (activity == null) {
            return;
        }
        reportVastDisplayed(activity);
    }

    public final void reportVastDisplayed(Activity activity) {
        AdEvent adEvent = new AdEvent(
                this.getAdParams().getEventData(),
                AdObjectType.CHARTBOOST_REWARDED_VAST_WEBVIEW,
                activity,
                rewardedAd.getVastConfig().getVastMD(),
                this.blockChecker,
                ChartboostRewardedAdapter.class,
                "onAdDisplayed",
                this.viewabilityTracker != null ? this.viewabilityTracker.getViewabilityData() : null,
                null);
        getExtractor().extract(adEvent);
    }

    public final void attachPlayerView(Activity activity) {
        // Searches the activity for a view matching one of the two class names; nothing is
        // published when neither is found.
        View playerView = ViewFinder.findView(activity, new String[]{"androidx.media3.ui.PlayerView", "android.view.SurfaceView"});
        if (playerView != null) {
            getEventBus().publish(AdEventType.ON_AD_PLAYER_DATA_READY, playerView);
        }
    }

    @Override
    public void createAdWrapper(Object adObject, AdInfo2 adInfo) {
        try {
            // If wrapper construction throws, the error is logged and adWrapper keeps its previous
            // value.
            this.adWrapper = new VastPlayerAdapter(adObject, getAdCallbacks(), adInfo, AdWrapperType.REWARDED_AD_VAST, (AdAdapterBase) getAdParams().getDataAdapter(), getEventBus());
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onPlayerDataReady(@Nullable Object adPlayerData) {
        processAdObject(adPlayerData);
    }
}
