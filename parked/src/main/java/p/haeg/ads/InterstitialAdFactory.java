/*
 * Maps the mediation SDK of the given params to an interstitial ad type, checks the required
 * listener for most SDKs, and creates the ad. Each case only changes mediationParams; after the
 * switch, the format is fixed to INTERSTITIAL and AdValidator.createAd builds the result. The
 * params therefore leave with an SDK-specific type and the common format set. SDKs without a case
 * throw UnsupportedAdTypeException before anything is created.
 */
package p.haeg.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.mediators.adcolony.interstitial.AdColonyInterstitialWrapper;

public class InterstitialAdFactory {

	@Nullable
	public static InterstitialAdObject createInterstitial(@NonNull MediationParams mediationParams) throws UnsupportedAdTypeException {
		switch (mediationParams.getAdSdk()) {
			// APPLOVIN and MAX share one case, and both become MAX_INTERSTITIAL.
			case APPLOVIN:
			case MAX: {
				AdValidator.requireListener(mediationParams, "Applovin Interstitial Ad Integration must have 'MaxAdViewAdListener' listener");
				mediationParams.setAdType(InterstitialAdType.MAX_INTERSTITIAL);
				break;
			}
			case ADMOB: {
				AdValidator.requireListener(mediationParams, "AdMob Interstitial Ad Integration must have 'InterstitialAdLoadCallback' listener");
				mediationParams.setAdType(InterstitialAdType.ADMOB_INTERSTITIAL);
				break;
			}
			case GAM: {
				AdValidator.requireListener(mediationParams, "GAM Interstitial Ad Integration must have 'AdManagerInterstitialAdLoadCallback' listener");
				mediationParams.setAdType(InterstitialAdType.GAM_INTERSTITIAL);
				break;
			}
			case FACEBOOK: {
				AdValidator.requireListener(mediationParams, "Facebook Interstitial Ad Integration must have 'InterstitialAdExtendedListener' listener");
				mediationParams.setAdType(InterstitialAdType.FACEBOOK_INTERSTITIAL);
				break;
			}
			// IRONSOURCE and LEVELPLAY both map to LEVELPLAY_INTERSTITIAL.
			case IRONSOURCE:
			case LEVELPLAY:
				AdValidator.requireListener(mediationParams, "IronSource Interstitial Ad Integration must have Interstitial listener");
				mediationParams.setAdType(InterstitialAdType.LEVELPLAY_INTERSTITIAL);
				break;
			case VUNGLE: {
				AdValidator.requireListener(mediationParams, "Vungle Interstitial Ad Integration must have [com.vungle.ads.BaseAdListener]");
				mediationParams.setAdType(InterstitialAdType.VUNGLE_INTERSTITIAL);
				break;
			}
			case FYBER: {
				AdValidator.requireListener(mediationParams, "Fyber Interstitial Ad Integration must have 'InterstitialListener' listener");
				mediationParams.setAdType(InterstitialAdType.FYBER_INTERSTITIAL);
				break;
			}
			case ADCOLONY: {
				AdValidator.requireListener(mediationParams, "AcColony Interstitial Ad Integration must have 'AdColonyInterstitialListener' listener");
				// The only case that also installs an interstitial wrapper on the params.
				mediationParams.setInterstitialWrapper(new AdColonyInterstitialWrapper());
				mediationParams.setAdType(InterstitialAdType.ADCOLONY_INTERSTITIAL);
				break;
			}
			case UNITY: {
				AdValidator.requireListener(mediationParams, "Unity Rewarded Video Ad Integration must have 'UnityInterstitialAd' instance");
				mediationParams.setAdType(InterstitialAdType.UNITY_INTERSTITIAL);
				break;
			}
			case INMOBI: {
				// INMOBI, XIAOMI, MINTEGRAL and CUSTOM set the type with no listener check.
				mediationParams.setAdType(InterstitialAdType.INMOBI_INTERSTITIAL);
				break;
			}
			case XIAOMI: {
				mediationParams.setAdType(InterstitialAdType.XIAOMI_INTERSTITIAL);
				break;
			}
			case MYTARGET: {
				AdValidator.requireListener(mediationParams, "MyTarget Interstitial Ad Integration must have [InterstitialAdListener]");
				mediationParams.setAdType(InterstitialAdType.MYTARGET_INTERSTITIAL);
				break;
			}
			case MINTEGRAL: {
				mediationParams.setAdType(InterstitialAdType.MINTEGRAL_INTERSTITIAL);
				break;
			}
			case PANGLE: {
				AdValidator.requireListener(mediationParams, "Pangle Interstitial Ad Integration must have [PAGInterstitialAdLoadListener]");
				mediationParams.setAdType(InterstitialAdType.PANGLE_INTERSTITIAL);
				break;
			}
			case PREBID: {
				AdValidator.requireListener(mediationParams, "Prebid Interstitial Ad Integration must have 'InterstitialAdUnitListener' listener");
				mediationParams.setAdType(InterstitialAdType.PREBID_INTERSTITIAL);
				break;
			}
			case YANDEX: {
				// The listener is checked only when YandexSdkFlags reports the loader as
				// unavailable; with the loader present, the type is set without the check.
				if (!YandexSdkFlags.INSTANCE.isLoaderAvailable()) {
					AdValidator.requireListener(mediationParams, "Yandex Interstitial Ad Integration must have [InterstitialAdLoadListener]");
				}
				mediationParams.setAdType(InterstitialAdType.YANDEX_INTERSTITIAL);
				break;
			}
			case CUSTOM: {
				mediationParams.setAdType(InterstitialAdType.CUSTOM_INTERSTITIAL);
				break;
			}
			case OPEN_WRAP_DFP: {
				AdValidator.requireListener(mediationParams, "OpenWrapDFP Interstitial Ad Integration must have [POBInterstitial.POBInterstitialListener]");
				mediationParams.setAdType(InterstitialAdType.OPEN_WRAP_DFP_INTERSTITIAL);
				break;
			}
			default:
				// Reached for any SDK without a case; the message includes the SDK value, and
				// neither the format nor the type is set.
				throw new UnsupportedAdTypeException("Unexpected value: " + mediationParams.getAdSdk());
		}
		// Set after the switch, so every supported SDK gets the same format before createAd.
		mediationParams.setAdFormat(AdFormat.INTERSTITIAL);
		// createAd receives the params with the type chosen above; its result may be null, as the
		// method's annotation allows.
		return AdValidator.createAd(mediationParams);
	}

}
