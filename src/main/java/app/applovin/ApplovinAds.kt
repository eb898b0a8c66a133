/*
 * Wraps AppLovin SDK calls for banner, interstitial and rewarded ads in one provider object that
 * keeps no state of its own. Each load helper sends a zone-based request when given a non-blank
 * zone id, and otherwise a request by ad size or with no zone. Callers keep the returned view,
 * loaded ad or incentivized interstitial and pass it back to the render, readiness and show
 * helpers. The show helpers return false when given null.
 */
package app.applovin

import android.app.Activity
import com.applovin.adview.AppLovinAdView
import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.adview.AppLovinInterstitialAd
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdRewardListener
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.applovin.sdk.AppLovinSdk
import provider.AdProvider

object ApplovinAds : AdProvider() {

	/**
	 * Looks the SDK up through the application context rather than the activity itself.
	 */
	private fun getSdk(activity: Activity): AppLovinSdk =
		AppLovinSdk.getInstance(activity.applicationContext)

	fun createBannerView(
		activity: Activity,
		sdk: AppLovinSdk,
		zoneId: String?,
		appLovinAdDisplayListener: AppLovinAdDisplayListener?,
		appLovinAdLoadListener: AppLovinAdLoadListener?,
		appLovinAdClickListener: AppLovinAdClickListener?,
	): AppLovinAdView {
		val adView = AppLovinAdView(sdk, AppLovinAdSize.BANNER, activity)
		adView.setAdClickListener(appLovinAdClickListener)
		adView.setAdDisplayListener(appLovinAdDisplayListener)
		adView.setAdLoadListener(appLovinAdLoadListener)
		// The blank test trims every character up to and including the space, so null, "" or "  "
		// all fall back to a plain BANNER-size request, while "abc" becomes a zone request.
		if (zoneId == null || zoneId.trim { it <= ' ' }.isEmpty()) {
			// The load goes through the ad service, not the view, so a received ad appears only
			// after the caller passes it to renderBannerAd.
			sdk.adService.loadNextAd(AppLovinAdSize.BANNER, appLovinAdLoadListener)
		} else {
			sdk.adService.loadNextAdForZoneId(zoneId, appLovinAdLoadListener)
		}
		return adView
	}

	fun renderBannerAd(appLovinAdView: AppLovinAdView, ad: AppLovinAd?) {
		appLovinAdView.renderAd(ad)
	}

	/**
	 * Checks only that a view exists, not that an ad has been rendered into it.
	 */
	fun hasBannerView(bannerAdView: AppLovinAdView?): Boolean {
		return bannerAdView != null
	}

	fun loadInterstitial(activity: Activity, zoneId: String?, listener: AppLovinAdLoadListener?) {
		val sdk = getSdk(activity)
		// Uses the same blank-zone rule as banners, but falls back to an INTERSTITIAL-size
		// request.
		if (zoneId == null || zoneId.trim { it <= ' ' }.isEmpty()) {
			sdk.adService.loadNextAd(AppLovinAdSize.INTERSTITIAL, listener)
		} else {
			sdk.adService.loadNextAdForZoneId(zoneId, listener)
		}
	}

	fun showInterstitial(
		activity: Activity,
		appLovinAd: AppLovinAd?,
		appLovinAdDisplayListener: AppLovinAdDisplayListener?,
		appLovinAdLoadListener: AppLovinAdLoadListener?,
		appLovinAdClickListener: AppLovinAdClickListener?,
		appLovinAdVideoPlaybackListener: AppLovinAdVideoPlaybackListener?,
	): Boolean {
		// A null ad returns false without touching the SDK. Otherwise a new interstitial is
		// created for each call, and its listeners are attached before showAndRender so they
		// receive this display's events.
		if (appLovinAd != null) {
			AppLovinInterstitialAd.create(
				getSdk(activity),
				activity.applicationContext,
			).also {
				it.setAdDisplayListener(appLovinAdDisplayListener)
				it.setAdClickListener(appLovinAdClickListener)
				it.setAdLoadListener(appLovinAdLoadListener)
				it.setAdVideoPlaybackListener(appLovinAdVideoPlaybackListener)
				it.showAndRender(appLovinAd)
			}
			return true
		}
		return false
	}

	fun createRewardedAd(
		activity: Activity,
		zoneId: String?,
		appLovinAdLoadListener: AppLovinAdLoadListener?,
	): AppLovinIncentivizedInterstitial {
		// Uses the same blank-zone rule as the other formats: a null or blank zone creates an
		// interstitial with no zone.
		val interstitial = if (zoneId == null || zoneId.trim { it <= ' ' }.isEmpty()) {
			AppLovinIncentivizedInterstitial.create(
				getSdk(activity)
			)
		} else {
			AppLovinIncentivizedInterstitial.create(
				zoneId,
				getSdk(activity)
			)
		}
		// Preloading starts at once; isRewardedReady tells when it has finished.
		interstitial.preload(appLovinAdLoadListener)
		return interstitial
	}

	/**
	 * Reports ready only when an interstitial exists and the SDK says its ad can be displayed.
	 */
	fun isRewardedReady(appLovinIncentivizedInterstitial: AppLovinIncentivizedInterstitial?): Boolean {
		return appLovinIncentivizedInterstitial != null
			&& appLovinIncentivizedInterstitial.isAdReadyToDisplay
	}

	fun showRewardedAd(
		activity: Activity?,
		appLovinIncentivizedInterstitial: AppLovinIncentivizedInterstitial?,
		appLovinAdDisplayListener: AppLovinAdDisplayListener?,
		appLovinAdRewardListener: AppLovinAdRewardListener?,
		appLovinAdVideoPlaybackListener: AppLovinAdVideoPlaybackListener?,
		appLovinAdClickListener: AppLovinAdClickListener?,
	): Boolean {
		// Only null is checked here, so this returns true for a non-null interstitial even if
		// isAdReadyToDisplay is false.
		if (appLovinIncentivizedInterstitial != null) {
			appLovinIncentivizedInterstitial.show(
				activity,
				appLovinAdRewardListener,
				appLovinAdVideoPlaybackListener,
				appLovinAdDisplayListener,
				appLovinAdClickListener,
			)
			return true
		}
		return false
	}
}
