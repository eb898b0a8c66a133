/*
 * Wraps the AppLovin SDK calls that the adapters in this package use: loading banner, interstitial
 * and rewarded ads by zone or by size, and showing a loaded ad with the caller's listeners
 * attached. The object keeps no ad or view, so each adapter owns whatever is returned and must
 * hold it until show time. Loading and showing are separate steps: a load reports through an
 * AppLovinAdLoadListener, and the ad or rewarded object it yields is later passed back into a show
 * or render method.
 */
package applovin.adapter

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
import helpers.ApplovinBaseHelper

internal object ApplovinAdHelper : ApplovinBaseHelper() {
    private fun getSdk(activity: Activity): AppLovinSdk {
        return AppLovinSdk.getInstance(activity.applicationContext)
    }

    fun renderBanner(bannerView: AppLovinAdView, ad: AppLovinAd?) {
        bannerView.renderAd(ad)
    }

    fun hasBannerView(bannerView: AppLovinAdView?): Boolean {
        return bannerView != null
    }

    fun isRewardedReady(rewardedAd: AppLovinIncentivizedInterstitial?): Boolean {
        return rewardedAd != null && rewardedAd.isAdReadyToDisplay()
    }

    /**
     * The listeners are attached to the view before the load starts, but the load goes through the
     * SDK's ad service rather than the view. The ad therefore reaches adLoadListener, and the
     * caller must hand it to renderBanner.
     */
    fun createBannerAdView(
        activity: Activity,
        sdk: AppLovinSdk,
        zoneId: String?,
        adDisplayListener: AppLovinAdDisplayListener?,
        adLoadListener: AppLovinAdLoadListener?,
        adClickListener: AppLovinAdClickListener?): AppLovinAdView {
        val view = AppLovinAdView(sdk, AppLovinAdSize.BANNER, activity)
        view.setAdClickListener(adClickListener)
        view.setAdDisplayListener(adDisplayListener)
        view.setAdLoadListener(adLoadListener)

        // A zone id that is null or holds only whitespace or control characters falls back to
        // loading by banner size, because every char up to ' ' is trimmed; for example, "  "
        // counts as empty. Any other value loads by zone.
        if (zoneId == null || zoneId.trim { it <= ' ' }.isEmpty()) {
            sdk.getAdService().loadNextAd(AppLovinAdSize.BANNER, adLoadListener)
        } else {
            sdk.getAdService().loadNextAdForZoneId(zoneId, adLoadListener)
        }

        return view
    }

    fun loadInterstitialAd(activity: Activity, zoneId: String?, callback: AppLovinAdLoadListener?) {
        val sdk = getSdk(activity)
        if (zoneId == null || zoneId.trim { it <= ' ' }.isEmpty()) {
            sdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, callback)
        } else {
            sdk.getAdService().loadNextAdForZoneId(zoneId, callback)
        }
    }

    /**
     * Unlike the interstitial path, the rewarded object preloads and holds the ad itself. The
     * returned instance must be kept and later passed to isRewardedReady and showRewarded.
     */
    fun preloadRewardedAd(activity: Activity, zoneId: String?, callback: AppLovinAdLoadListener?): AppLovinIncentivizedInterstitial {
        val rewardedAd = if (zoneId == null || zoneId.trim { it <= ' ' }.isEmpty()) {
            AppLovinIncentivizedInterstitial.create(getSdk(activity))
        } else {
            AppLovinIncentivizedInterstitial.create(zoneId, getSdk(activity))
        }

        rewardedAd.preload(callback)
        return rewardedAd
    }

    /**
     * Returns false only when adObject is null. Otherwise a new interstitial is created for this
     * one show, and its four listeners are set before showAndRender is called.
     */
    fun showInterstitial(activity: Activity, adObject: AppLovinAd?, adDisplayListener: AppLovinAdDisplayListener?, adLoadListener: AppLovinAdLoadListener?, adClickListener: AppLovinAdClickListener?, adVideoPlaybackListener: AppLovinAdVideoPlaybackListener?): Boolean {
        adObject?.let {
            val interstialAd = AppLovinInterstitialAd.create(getSdk(activity), activity.applicationContext)
            interstialAd.setAdDisplayListener(adDisplayListener)
            interstialAd.setAdClickListener(adClickListener)
            interstialAd.setAdLoadListener(adLoadListener)
            interstialAd.setAdVideoPlaybackListener(adVideoPlaybackListener)
            interstialAd.showAndRender(it)
            return true
        }

        return false
    }

    /**
     * Returns true whenever ad is non-null, without checking readiness, so callers check
     * isRewardedReady first. The activity is passed on as given, even if it is null.
     */
    fun showRewarded(
        activity: Activity?,
        ad: AppLovinIncentivizedInterstitial?,
        adDisplayListener: AppLovinAdDisplayListener?,
        adRewardListener: AppLovinAdRewardListener?,
        adVideoPlaybackListener: AppLovinAdVideoPlaybackListener?,
        adClickListener: AppLovinAdClickListener?): Boolean {
        ad?.let {
            it.show(activity, adRewardListener, adVideoPlaybackListener, adDisplayListener, adClickListener)
            return true
        }

        return false
    }
}
