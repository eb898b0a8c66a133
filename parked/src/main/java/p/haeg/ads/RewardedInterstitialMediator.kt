/*
 * Wraps a GAM rewarded interstitial for mediation. It owns the load callback and the full-screen
 * listener it installs on the loaded ad, keeps the publisher's own full-screen callback so events
 * can be forwarded to it, and holds the paid-event tracker created after loading. clear drops the
 * publisher callback, runs the base clear, then stops the tracker.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.mediators.gam.rewardedinterstitial.AHGAMRewardedInterstitialAd
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback

internal class RewardedInterstitialMediator(
    val mediationParams: MediationParams,
) : AdWrapperBase<AHGAMRewardedInterstitialAd>(mediationParams) {
    private var contentCallback: FullScreenContentCallback? = null

    /**
     * Holds the callback the publisher had on the ad before fullScreenListener replaced it;
     * FullScreenCallback forwards events to it.
     */
    var fullScreenCallback: FullScreenContentCallback?
        get() = contentCallback
        set(value) {
            contentCallback = value
        }

    var paidTracker: AdLoadJob? = null

    override val loadCallback: RewardedInterstitialAdLoadCallback = RewardedLoadCallback(this)

    val fullScreenListener = FullScreenCallback(this)

    override fun createLoadCallback() = loadCallback

    override fun onPreload() {
        // Don't do anything
    }

    override fun attachFullScreenCallback() {
        // Without a mediation listener the ad keeps its original callback untouched.
        if (mediationListener != null) {
            val ad = adRef.get()
            ad?.rewardedInterstitialAd?.fullScreenContentCallback = fullScreenListener
        }
    }

    override fun createAdInfo(view: AHGAMRewardedInterstitialAd, creativeId: String?, excludedData: Any?): AdInfo2 {
        val ad = view.rewardedInterstitialAd
        adUnitId = ad?.adUnitId
        // Throws if the wrapper holds no loaded ad, because adUnitId is recorded first and the ad
        // is then asserted non-null.
        return AdInfo2(AdSdk.GAM, ad!!, AdFormat.REWARDED_INTERSTITIAL, ad.adUnitId)
    }

    override fun onReset() {
        // no-op
    }

    fun clearPaidTracker() {
        // Stops the old job before dropping it, so it does not keep running unreferenced.
        paidTracker?.stop()
        paidTracker = null
    }

    override fun clear() {
        contentCallback = null
        super.clear()
        clearPaidTracker()
    }
}
