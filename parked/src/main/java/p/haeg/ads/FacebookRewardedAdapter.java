/*
 * Adapter for rewarded video ads of AdSdk.FACEBOOK. The constructor describes the request as a
 * rewarded, JSON, uncacheable ad, looks up the rewarded-ad config in the registry and then
 * initializes with the ad and ad info from the params. resolveRewardedAd turns whatever object
 * mediation hands over into a RewardedVideoAd. onAdDisplayed adds a player-data event after the
 * inherited display handling.
 */
package p.haeg.ads;

import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdDataType;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.facebook.ads.RewardedVideoAd;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FacebookRewardedAdapter extends BaseAdNetworkAdapter {

	// Classes that must be present for the Facebook SDK to be handled
	public static final List<String> SDK_CLASS_NAMES = new ArrayList<>();

	static {
		SDK_CLASS_NAMES.add("com.facebook.ads.AudienceNetworkActivity");
		SDK_CLASS_NAMES.add("com.facebook.ads.RewardedVideoAd");
	}

	public RewardedAdManager rewardedAd;

	public FacebookRewardedAdapter(@NonNull AdNetworkParams adNetworkParams) {
		// The request names its audio track from the class's simple name, giving
		// "FacebookRewardedAdapter_AudioTrack".
		super(adNetworkParams, new AdNetworkRequest(
				new FeaturesParams(
						adNetworkParams.getContext(),
						adNetworkParams.getAdSession(),
						AdSdk.FACEBOOK,
						SDK_CLASS_NAMES,
						AdFormat.REWARDED,
						adNetworkParams.getAdInfo().getMediationSdk(),
						adNetworkParams.getAdInfo().getAdUnitId(),
						new AdRequestHolder(new AdRequestData(
								AdSdk.FACEBOOK,
								AdFormat.REWARDED,
								AdDataType.JSON,
								adNetworkParams.getAdSession(),
								AdObjectType.UNCACHEABLE,
								SdkTypes.DeviceSettings.getCurrent(),
								SdkTypes.DeviceSettings.getDefault(),
								(FacebookRewardedAdapter.class.getSimpleName() + "_AudioTrack"),
								PlayerConfigOwner.AD,
								null
						)),
						null
				)
		), false);
		// rewardedAd is assigned before initialize runs; resolveRewardedAd dereferences it with no
		// null check.
		initRewardedAd();
		initialize(adNetworkParams.getAd(), adNetworkParams.getAdInfo(), null);
	}

	public final void initRewardedAd() {
		rewardedAd = (RewardedAdManager) AdManagerRegistry.getInstance().getConfig(AdSdk.FACEBOOK, AdFormat.REWARDED);
	}

	@Override
	public void initAdWrapper(Object resolvedAd, AdInfo adInfo) {
		this.adWrapper = new FacebookAdObject(resolvedAd, getRequestParams(), adInfo, getEventBus());
	}

	@Nullable
	@Override
	public JSONObject getAdJson(@NonNull Object ad) {
		AdInstance<?> adInstance = this.adWrapper.getAdInstance();
		// Returns the wrapper's ad instance data cast to JSONObject, or null when the wrapper has
		// no instance.
		return adInstance != null ? (JSONObject) adInstance.getData() : null;
	}

	@Override
	@Nullable
	public Object transformAd(@Nullable Object ad) {
		return null;
	}

	@Override
	@Nullable
	public Object resolveRewardedAd(@Nullable Object ad, @Nullable String adName) {
		// Without the listed SDK classes nothing is resolved. An object that already is a
		// RewardedVideoAd is returned as is, and any other object is searched using the config's
		// md for the wrapper's SDK type.
		if (!areSdkClassesAvailable(SDK_CLASS_NAMES)) {
			return null;
		}
		if (ad instanceof RewardedVideoAd) {
			return ad;
		} else {
			return EndCardDialogFactory.findAdObject(AdObjectType.FACEBOOK_REWARDED_VIDEO_OBJECT, RewardedVideoAd.class, ad,
					rewardedAd.getGenericConfig().getActualMd(adWrapper.getSdkType(), AdFormat.REWARDED));
		}
	}

	@Override
	public void onAdDisplayed(@Nullable Object object) {
		super.onAdDisplayed(object);
		// Posts the main Looper as player data only after the inherited display handling has run.
		getEventBus().post(AdEventType.ON_AD_PLAYER_DATA_READY, Looper.getMainLooper());
	}
}
