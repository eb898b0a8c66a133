/*
 * Handles GAM rewarded interstitial load results for the mediator. Failures go straight to the
 * publisher's load callback. On success it either reports a verification failure and hands the ad
 * over at once, or stores the ad and launches a coroutine that builds and reports ad info and
 * decides whether mediation takes over. Only after that job completes does it deliver onAdLoaded
 * on the main dispatcher, then install the paid tracker and the full-screen listener.
 */
package p.haeg.ads

import android.text.TextUtils
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class RewardedLoadCallback(
    private val mediator: RewardedInterstitialMediator,
) : RewardedInterstitialAdLoadCallback() {

    private fun setupTracker(ad: RewardedInterstitialAd) {
        // Stops any tracker from an earlier ad before a new one takes its place.
        mediator.clearPaidTracker()
        mediator.paidTracker = AdLoadJob(
            getter = { ad.onPaidEventListener },
            setter = { ad.onPaidEventListener = it },
            coroutineScope = mediator.mediationCoroutineScope,
            dispatcher = mediator.dispatcher
        )
    }

    /**
     * Only a publisher callback of the matching type receives the failure; any other callback type
     * is skipped.
     */
    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        super.onAdFailedToLoad(loadAdError)
        (mediator.mediationParams.callback as? RewardedInterstitialAdLoadCallback)?.onAdFailedToLoad(loadAdError)
    }

    override fun onAdLoaded(ad: RewardedInterstitialAd) {
        super.onAdLoaded(ad)
        mediator.notifyLoaded()
        mediator.prepareLoad()

        val originalCallback = mediator.mediationParams.callback as? RewardedInterstitialAdLoadCallback
        val reason = MibeFenCore.instance.notVerifyReason

        // A non-null reason means the publisher gets the ad directly and nothing is stored,
        // tracked or wrapped for this load.
        if (reason != null) {
            originalCallback?.onAdLoaded(ad)
            mediator.stateListener?.reportFailure(
                AdVerificationFailure(
                    adFormat = AdFormat.REWARDED_INTERSTITIAL,
                    adUnitId = ad.adUnitId,
                    ad = mediator.adRef?.get(),
                    adSdk = AdSdk.NONE,
                    null,
                    listener = mediator.ahListener,
                    notVerifyReason = reason
                )
            )
            return
        }

        mediator.stateListener?.setLoadFlag(true)
        val gamAd = mediator.adRef.get()
        gamAd?.rewardedInterstitialAd = ad
        val subNetwork = ad.responseInfo.adapterResponses
        var clazz: String? = null
        // Picks the first adapter with no error and a class name; for example, adapters A (with
        // error), B (ok), C (ok) give B, and if none qualifies GAM's name is used.
        for (adapter in subNetwork) {
            if (adapter.adError == null && !TextUtils.isEmpty(adapter.adapterClassName)) {
                clazz = adapter.adapterClassName
                break
            }
        }

        val adNetworkName = clazz ?: AdSdk.GAM.getName()
        val adInfoJob = mediator.mediationCoroutineScope.launch {
            // Relies on adRef still holding the wrapper when the coroutine runs.
            val currentGamAd = mediator.adRef.get()!!
            val adInfo = mediator.createAdInfo(currentGamAd, null, null)
            AdInfoReporter.reportResponseInfo(ad.responseInfo, adInfo)
            AdInfoReporter.reportAdResult(ad, adInfo, adNetworkName)
            mediator.reportAdResult(ad, adInfo, adNetworkName)

            // On abort, mediationListener is not replaced, so the later attachFullScreenCallback
            // installs nothing unless a listener was already set.
            if (mediator.shouldAbortLoad(mediator.adResponse, AdFormat.REWARDED_INTERSTITIAL)) return@launch

            mediator.mediationListener = mediator.adResponse?.cachedResult
            mediator.creativeId = ad.responseInfo.responseId
            mediator.mediationListener?.onAdLoaded(mediator.adResponse?.syncObject)
        }

        // Runs however the job ended, so the publisher still gets onAdLoaded when mediation was
        // aborted.
        adInfoJob.invokeOnCompletion {
            mediator.mediationCoroutineScope.launch(Dispatchers.Main) {
                // finishLoad runs even if the publisher's onAdLoaded throws.
                try {
                    originalCallback?.onAdLoaded(ad)
                } finally {
                    mediator.stateListener?.finishLoad()
                }
                mediator.notifyImpression()
                setupTracker(ad)
                // Captures the callback the publisher set in onAdLoaded before
                // attachFullScreenCallback overwrites it; reversing these two steps would make the
                // listener forward events to itself.
                mediator.fullScreenCallback = ad.fullScreenContentCallback
                mediator.attachFullScreenCallback()
            }

        }
    }
}
