/*
 * Adapter for AdSdk.FYBER interstitials carrying VAST data. The constructor describes the request,
 * fetches the interstitial wrapper from the registry and initializes with a
 * NullAdVerificationConfig. When an activity attaches, it looks up the player view by the
 * configured class names and dispatches a display event carrying the block checker and the current
 * tracking data.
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

public class FyberInterstitialAdapter extends RewardedAdapterBase {

	public FyberInterstitialWrapper interstitialWrapper;

	public FyberInterstitialAdapter(@NonNull AdNetworkParams adNetworkParams) {
		super(adNetworkParams, new AdNetworkRequest(
				new FeaturesParams(
						adNetworkParams.getContext(),
						adNetworkParams.getAdSession(),
						AdSdk.FYBER,
						FyberDisplayClassNames.Holder.getClassNames(),
						AdFormat.INTERSTITIAL,
						adNetworkParams.getAdInfo().getMediationSdk(),
						adNetworkParams.getAdInfo().getAdUnitId(),
						new AdRequestHolder(new AdRequestData(
								AdSdk.FYBER,
								AdFormat.INTERSTITIAL,
								AdDataType.VAST,
								adNetworkParams.getAdSession(),
								AdObjectType.FYBER_INTERSTITIAL_VAST_AUDIO_TRACK,
								SdkTypes.DeviceSettings.getCurrent(),
								SdkTypes.DeviceSettings.getDefault(),
								AdObjectType.FYBER_INTERSTITIAL_VAST_AUDIO_TRACK.toString(),
								PlayerConfigOwner.AD,
								null
						)),
						null
				)
		), false);
		// interstitialWrapper must be set here because attachPlayerView and reportDisplayed both
		// dereference it without a null check.
		initInterstitial();
		initialize(adNetworkParams.getAd(), adNetworkParams.getAdInfo(), new NullAdVerificationConfig());
	}

	public final void initInterstitial() {
		interstitialWrapper = (FyberInterstitialWrapper) AdManagerRegistry.getInstance().getConfig(AdSdk.FYBER, AdFormat.INTERSTITIAL);
	}

	@Override
	public void initAdWrapper(Object resolvedAd, AdInfo adInfo) {
		this.adWrapper = new FyberAdObject(resolvedAd, getRequestParams(), adInfo, (FyberConfig) getParams().getAdNetworkConfig(), getEventBus());
	}

	@Override
	public void onActivityAttached(@Nullable Activity activity) {
		super.onActivityAttached(activity);
		// The inherited attach handling runs even for a null activity; the player lookup and
		// display event run only for a real one.
		if (activity != null) {
			attachPlayerView(activity);
			reportDisplayed(activity);
		}
	}

	public final void attachPlayerView(Activity activity) {
		View playerView = ViewFinder.findViewByClassNames(activity, interstitialWrapper.getPlayerConfig(AdDataType.VAST).getPlayerViewPackageKeys().toArray(new String[0]));
		// Nothing is posted when no view in the activity matches any configured class name.
		if (playerView != null) {
			getEventBus().post(AdEventType.ON_AD_PLAYER_DATA_READY, playerView);
		}
	}

	public final void reportDisplayed(Activity activity) {
		// Tracking data is sent as null once destroy has cleared the viewability tracker.
		getEventDispatcher().dispatch(new AdEvent(getParams().getAdSession(), AdObjectType.FYBER_INTERSTITIAL_VAST_WEBVIEW, activity, interstitialWrapper.getAdNetworkDetails().getVastMD(), blockChecker, FyberInterstitialAdapter.class, "onAdDisplayed", viewabilityTracker != null ? viewabilityTracker.getTrackingData() : null, null));
	}

	@Override
	public void onAdDisplayed(@Nullable Object ad) {
		// Calls notifyAdDisplayed directly instead of the superclass onAdDisplayed.
		notifyAdDisplayed(ad);
	}

}
