/*
 * Tracks a displayed AdMob interstitial. The constructor builds an AdNetworkRequest describing
 * AdMob's AdActivity, the interstitial format and an audio-track player setup, loads the AdMob
 * interstitial config from the registry, and then calls setUp. After load and after the activity
 * is shown, reportEvent packs the ad object, config metadata and viewability data into an AdEvent
 * for the extractor. When shown, the adapter also searches the activity for the ExoPlayer's
 * SurfaceTextureListener and publishes it on the event bus.
 */
package p.haeg.ads;

import android.app.Activity;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdDataType;
import com.mibefen.sdk.engine.adformat.AdFormat;

public class AdmobInterstitialAdapter extends BaseAdAdapter {

    public InterstitialAdapter interstitialAd;

    public AdmobInterstitialAdapter(@NonNull AdNetworkParams mediationParams) {
        // The request is built inline as the super argument, using only the params, static config
        // and a class lookup by name, because instance members are not usable before super
        // returns.
        super(
                mediationParams,
                new AdNetworkRequest(new FeaturesParams(
                        mediationParams.getAdReference(),
                        mediationParams.getSession(),
                        AdSdk.ADMOB,
                        ClassLookup.findClass("com.google.android.gms.ads.AdActivity"),
                        AdFormat.INTERSTITIAL,
                        mediationParams.getAdInfo().getAdUnitId(),
                        mediationParams.getAdInfo().getRequestId(),
                        new AdRequestHolder(new AdRequestData(
                                AdSdk.ADMOB,
                                AdFormat.INTERSTITIAL,
                                AdDataType.UNKNOWN,
                                mediationParams.getSession(),
                                AdObjectType.ADMOB_INTERSTITIAL_AUDIO_TRACK,
                                SdkState.DeviceSettings.getPlayerConfig(),
                                SdkState.DeviceSettings.getPlayerFallbackConfig(),
                                AdObjectType.ADMOB_INTERSTITIAL_AUDIO_TRACK.toString(),
                                PlayerConfigOwner.AD,
                                null)),
                        null)),
                false);

        // This runs before setUp so that interstitialAd is set before anything that follows reads
        // it; reportEvent dereferences it directly.
        initInterstitial();

        this.setUp(mediationParams.getAd(), mediationParams.getAdInfo(), null, null);
    }

    public final void initInterstitial() {
        // The registry lookup is cast to InterstitialAdapter, so a config of another type throws
        // ClassCastException.
        interstitialAd = (InterstitialAdapter) AdManagerRegistry.getInstance().getConfig(AdSdk.ADMOB, AdFormat.INTERSTITIAL);
    }

    @Override
    public void createAdWrapper(Object adObject, AdInfo2 adInfo) {
        try {
            // If construction throws, the error is logged and adWrapper keeps its previous value.
            this.adWrapper = new AdmobWebViewLoader(adObject, getAdCallbacks(), getEventBus(), this.adFormat, adInfo, (AdAdapterBase) getRequestParams().getDataAdapter());
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onActivityShown(@Nullable Activity activity) {
        super.onActivityShown(activity);
        // Base handling still runs for a null activity; only audio-track attachment and the
        // display report are skipped.
        if (activity == null) {
            return;
        }
        attachAudioTrack(activity);

        reportEvent(activity, "onAdDisplayed");
    }

    public final void attachAudioTrack(Activity activity) {
        // The search result goes to onPlayerReady, which drops a null listener.
        EndCardDialogFactory.findObject(AdObjectType.ADMOB_INTERSTITIAL_EXO_PLAYER, TextureView.SurfaceTextureListener.class, activity, 3, this::onPlayerReady);
    }

    @Override
    public void resumeTracking() {
        // The config is re-read from the registry before resuming, so later events use the current
        // AdMob interstitial config.
        initInterstitial();
        adWrapper.resume();
    }

    @Override
    public void onAdLoaded(Object adRef) {
        super.onAdLoaded(adRef);

        reportEvent(adRef, "onAdLoaded");
    }

    private void onPlayerReady(TextureView.SurfaceTextureListener surfaceTextureListener) {
        if (surfaceTextureListener != null) {
            getEventBus().publish(AdEventType.ON_AD_PLAYER_DATA_READY, surfaceTextureListener);
        }
    }

    public final void reportEvent(Object adObject, String eventName) {
        // The metadata comes from the WebView config for the wrapper's SDK and the interstitial
        // format, and viewability data is null when no tracker exists.
        AdEvent adEvent = new AdEvent(
                this.getAdParams().getEventData(),
                AdObjectType.ADMOB_INTERSTITIAL_WEBVIEW,
                adObject,
                interstitialAd.getWebViewConfig().getActualMd(adWrapper.getAdSdk(), AdFormat.INTERSTITIAL),
                this.blockChecker,
                AdmobInterstitialAdapter.class,
                eventName,
                this.viewabilityTracker != null ? this.viewabilityTracker.getViewabilityData() : null,
                null);
        getExtractor().extract(adEvent);
    }
}
