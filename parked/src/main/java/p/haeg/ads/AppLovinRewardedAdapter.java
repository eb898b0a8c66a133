/*
 * Attaches display, player and viewability tracking to an AppLovin rewarded ad. The constructor
 * builds a load request whose player muter finds the ad's media player and audio track by
 * reflection, loads the rewarded config, then initializes the base with viewabilityTracker2.
 * onAdLoaded keeps the ad weakly and reports AD_VALIDATED_ON_DISPLAY to any verification listener.
 * onAdObjectReady keeps the activity object and builds a presenter from the stored ad, and
 * onActivityAttached finds the player and posts it as ON_AD_PLAYER_DATA_READY while web views
 * found on the activity go to blockChecker. createWrapper attaches viewabilityTracker2 to the
 * wrapper's tracked view.
 */
package p.haeg.ads;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.adapter.DirectMediationAdNotVerifyReason;
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdDataType;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

import kotlin.Unit;

public class AppLovinRewardedAdapter extends BaseAdAdapter {

    /**
     * Created with the instance, passed to initAdapter, then attached to the wrapper's tracked
     * view in createWrapper.
     */
    public final ViewabilityTracker viewabilityTracker2 = new ViewabilityTracker(true, ti.h1_2.a());
    public final PlayerTracker playerTracker;
    /**
     * Set in onAdLoaded; onAdObjectReady hands this reference to the presenter, so the presenter
     * sees whatever onAdLoaded last stored.
     */
    public WeakReference<Object> adRef;
    /**
     * Set in onAdObjectReady; attachPlayerView runs a second display-tracking pass on it.
     */
    public WeakReference<Object> activityRef;

    public AppLovinRewardedConfig adapterConfig;
    public AdPresenter presenter;

    public AppLovinRewardedAdapter(@NonNull AdNetworkParams params) {
        // createLoadParams is static because Java allows no instance method call before super()
        // returns.
        super(params, createLoadParams(params), false);
        this.playerTracker = new PlayerTracker(params.getAdInfo().getSdk());
        loadConfig();
        initAdapter(params.getAdListener(), params.getAdInfo(), null, viewabilityTracker2);
    }

    public final void releasePresenter() {
        if (presenter != null) {
            presenter.release();
            presenter = null;
        }
    }

    public static AdNetworkRequest createLoadParams(AdNetworkParams params) {
        return new AdNetworkRequest(
                new FeaturesParams(
                        params.getContext(),
                        params.getAd(),
                        AdSdk.APPLOVIN,
                        AdObjectTools.instance.get(),
                        AdFormat.REWARDED,
                        params.getAdInfo().getSdk(),
                        params.getAdInfo().getAdUnitId(),
                        createPlayerFactory(params),
                        null
                )
        );
    }

    public static PlayerMuter createPlayerFactory(AdNetworkParams params) {

        // Pairs the media-player and audio-track object types the reflection tracker looks up.
        PlayerReflectionTracker.Options.PlayerReflectionIds ids = new PlayerReflectionTracker.Options.PlayerReflectionIds(
                AdObjectType.APPLOVIN_REWARDED_MRAID_MEDIA_PLAYER,
                AdObjectType.APPLOVIN_REWARDED_MRAID_AUDIO_TRACK
        );

        return new PlayerReflectionTracker(createAdRequest(params), ids);
    }

    public static AdRequestData createAdRequest(AdNetworkParams params) {
        return new AdRequestData(AdSdk.APPLOVIN, AdFormat.REWARDED, AdDataType.MRAID, params.getAd(), AdObjectType.UNKNOWN, ti.h1_2.a(), ti.h1_2.c(), AdObjectType.UNKNOWN.toString(), PlayerConfigOwner.AD, null);
    }

    public final void loadConfig() {
        adapterConfig = (AppLovinRewardedConfig) AdManagerRegistry.getInstance().getAdapterConfig(AdSdk.APPLOVIN, AdFormat.REWARDED);
    }

    public final void attachPlayerView(Activity activity) {
        trackDisplay(activity);
        // The first view matching the MRAID player config's package keys is posted as player data;
        // if none matches, the fallback below looks for a MediaPlayer field instead.
        String[] stringArraySource = adapterConfig.getPlayerConfig(AdDataType.MRAID).getPlayerViewPackageKeys().toArray(new String[0]);
        View activeView = ViewFinder.findViewByPackage(activity, stringArraySource);
        if (activeView != null) {
            getEventBus().post(AdEvent2.ON_AD_PLAYER_DATA_READY, activeView);
        } else {
            // Fall back to the MediaPlayer held by AppLovin's video view.
            String[] stringArrayFallback = new String[]{"com.applovin.impl.adview.AppLovinVideoView"};
            // Looks inside AppLovin's video view for a MediaPlayer field and posts it only if
            // found.
            Object identifiedPlayer = EndCardDialogFactory.findFieldOfType(MediaPlayer.class, ViewFinder.findViewByClass(activity, stringArrayFallback), 0);
            if (identifiedPlayer != null) {
                getEventBus().post(AdEvent2.ON_AD_PLAYER_DATA_READY, identifiedPlayer);
            }
        }
        // A second extraction on the object stored by onAdObjectReady, which can differ from the
        // activity passed in.
        if (activityRef != null) {
            Object activityObject = activityRef.get();
            if (activityObject != null) {
                trackDisplay(activityObject);
            }
        }
    }

    public final void trackDisplay(Object activity) {
        // The request carries the event params, the web-view object type and the md config for the
        // wrapper's SDK; onWebViewReady passes each web view found to blockChecker.
        getWebViewExtractor().extract(
                new AdEvent(
                        getAdContext().getEventParams(),
                        AdObjectType.APPLOVIN_REWARDED_WEBVIEW,
                        activity,
                        adapterConfig.getMdConfig().getActualMd(adWrapper.getSdkType(), AdFormat.REWARDED),
                        blockChecker, AppLovinRewardedAdapter.class,
                        "onAdDisplayed",
                        viewabilityTracker != null ? viewabilityTracker.getTrackingData() : null,
                        this::onWebViewReady
                )
        );
    }


    @Override
    public void onAdLoaded(Object adObject) {
        adRef = new WeakReference<>(adObject);
        super.onAdLoaded(adObject);
        adWrapper.onAdLoaded(adObject);
        // When a verification listener is set, each load reports AD_VALIDATED_ON_DISPLAY with the
        // ad unit, ad object and the wrapper's creative id.
        if(getAdContext().getVerificationListener() != null) {
            getAdContext().getVerificationListener().reportNotVerified(
                new AdVerificationFailure(AdFormat.REWARDED, getAdContext().getAdInfo().getAdUnitId(),
                    getAdContext().getAdInfo().getAd(), AdSdk.APPLOVIN, adWrapper != null ?
                    adWrapper.getCreativeId(null) : null, getAdContext().getAhListener(),
                    DirectMediationAdNotVerifyReason.AD_VALIDATED_ON_DISPLAY)
            );
        }
    }

    @Override
    public void startPlayerTracking() {
        // Uses the config's player settings, so loadConfig must have run, as the constructor
        // ensures.
        playerTracker.start(adapterConfig.getPlayerSettings(), getAdContext().getAdInfo());
    }

    @Override
    public void onActivityAttached(@Nullable Activity activity) {
        super.onActivityAttached(activity);
        attachPlayerView(activity);
    }

    @Override
    public void createWrapper(Object adObject, AdInfo2 adInfo) {
        AdInstance adInstance = getAdContext().getAdInstance();
        // Without an ad instance no wrapper is built and adWrapper keeps its previous value.
        if (adInstance == null) {
            return;
        }
        AppLovinRewardedWrapper w = new AppLovinRewardedWrapper(adObject, getAdObject(), adInfo, null, (AppLovinAdInstance) adInstance, getEventBus());
        viewabilityTracker2.attach(w.getTrackedView());
        adWrapper = w;
    }

    @Override
    public void resumeTracking() {
        // Resuming only reloads the config from the registry.
        loadConfig();
    }

    @Override
    public void onAdObjectReady(@Nullable Object activityObject) {
        activityRef = new WeakReference<>(activityObject);
        // Activity is stored first, then the presenter is built from the current adRef before the
        // base handling runs.
        createPresenter(adRef);
        super.onAdObjectReady(activityObject);
    }

    private Unit onWebViewReady(WebView view) {
        blockChecker.check(view);
        return Unit.INSTANCE;
    }

    @Override
    public void release() {
        // Base release runs first, then the presenter and both weak references are cleared and
        // nulled.
        super.release();
        releasePresenter();
        if (activityRef != null) {
            activityRef.clear();
            activityRef = null;
        }
        if (adRef != null) {
            adRef.clear();
            adRef = null;
        }
    }

    public final void createPresenter(WeakReference<Object> adRef) {
        try {
            // The presenter takes the wrapper's ad instance cast to AdAdapterBase; any exception
            // during construction is logged, not thrown.
            presenter = new AdPresenter(getEventBus(), adRef, AdFormat.REWARDED,
                    AdObjectType.APPLOVIN_REWARDED_OBJECT,
                    (AdAdapterBase) adWrapper.getAdInstance());
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
