/*
 * Forwards AdMob full-screen events for a rewarded interstitial to the publisher callback kept by
 * the mediator and to the mediator's notify hooks. Dismissal and show failure both end in
 * clearAdReferences, which detaches this callback and drops the ad held by the wrapper.
 */
package p.haeg.ads

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

internal class FullScreenCallback(
    private val mediator: RewardedInterstitialMediator
) : FullScreenContentCallback() {

    override fun onAdClicked() {
        super.onAdClicked()
        mediator.fullScreenCallback?.onAdClicked()
    }

    override fun onAdDismissedFullScreenContent() {
        super.onAdDismissedFullScreenContent()
        mediator.mediationListener?.onAdClosed()
        // The publisher callback and notifyDismissed run inside runSafely, and the references are
        // cleared after that block within the same dispatched work.
        mediator.dispatcher?.dispatchSync {
            mediator.notifyLoaded()
            ClassChecker.runSafely {
                mediator.fullScreenCallback?.onAdDismissedFullScreenContent()
                mediator.notifyDismissed()
            }
            clearAdReferences()
        }
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        super.onAdFailedToShowFullScreenContent(adError)
        mediator.fullScreenCallback?.onAdFailedToShowFullScreenContent(adError)
        clearAdReferences()
        mediator.notifyFailedToShow()
    }

    override fun onAdImpression() {
        super.onAdImpression()
        mediator.fullScreenCallback?.onAdImpression()
    }

    override fun onAdShowedFullScreenContent() {
        super.onAdShowedFullScreenContent()
        // Requires stateListener to be set before the ad is shown; the !! throws otherwise.
        mediator.stateListener!!.onShown()
        mediator.mediationListener?.onAdShown(adObj = mediator.adRef.get()?.rewardedInterstitialAd)
        mediator.fullScreenCallback?.onAdShowedFullScreenContent()
        mediator.notifyShown()
    }

    fun clearAdReferences() {
        // The callback is detached before the ad is nulled, so the released ad no longer points
        // back at this listener and its mediator.
        mediator.adRef.get()?.rewardedInterstitialAd?.fullScreenContentCallback = null
        mediator.adRef.get()?.rewardedInterstitialAd = null
    }

}
