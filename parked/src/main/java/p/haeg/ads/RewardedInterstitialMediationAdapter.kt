/*
 * Wraps a rewarded interstitial load from the Google Mobile Ads SDK so the wrapper sees each load
 * and show event before the app's own callbacks do. On load, the ad is stored in the object held
 * by adRef, a network name is taken from its response info, and ad info is reported on a coroutine
 * in scope. When that coroutine completes, the app's load callback runs on the main dispatcher,
 * paid-event tracking starts and fullScreenListener replaces the ad's own full-screen callback.
 * That replaced callback is kept in fullScreenCallback, and each show event is forwarded to it
 * after the wrapper's own handling.
 */
package p.haeg.ads

import android.text.TextUtils
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.mediators.admob.rewardedinterstitial.AHAdmobRewardedInterstitialAd
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RewardedInterstitialMediationAdapter(
    private val mediationParams: MediationParams,
) : AdWrapperBase<AHAdmobRewardedInterstitialAd>(mediationParams) {

    /**
     * Holds the ad's earlier full-screen callback, so events still reach it after
     * fullScreenListener is installed in its place.
     */
    private var fullScreenCallback: FullScreenContentCallback? = null
    private var loadTask: AdLoadJob? = null

    private val loadCallback = LoadCallback()
    private val fullScreenListener = FullScreenCallback()

    override fun onPrepare() {
    }

    override val adLoadCallback: RewardedInterstitialAdLoadCallback = loadCallback

    /**
     * Does nothing unless a listener is set and the wrapped object still holds an ad.
     */
    override fun attachFullScreenCallback() {
        listener?.let { adRef.get()?.getRewardedInterstitialAd()?.fullScreenContentCallback = fullScreenListener }
    }

    override fun getLoadCallback(): RewardedInterstitialAdLoadCallback {
        return adLoadCallback
    }

    fun getFullScreenCallback(): FullScreenContentCallback? {
        return fullScreenCallback
    }

    fun setFullScreenCallback(callback: FullScreenContentCallback?) {
        fullScreenCallback = callback
    }

    inner class LoadCallback : RewardedInterstitialAdLoadCallback() {

        private fun setupLoadedAd(loadedAd: RewardedInterstitialAd) {
            // Releases the job from an earlier load first, so it is not left attached to an old
            // ad.
            cancelLoadTask()
            loadTask = AdLoadJob(
                { loadedAd.onPaidEventListener },
                { loadedAd.onPaidEventListener = it },
                scope,
                eventBus = eventBus
            )
        }

        /**
         * Failures only reach the app's callback, and only if it is a
         * RewardedInterstitialAdLoadCallback; no wrapper state changes.
         */
        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            super.onAdFailedToLoad(loadAdError)
            (mediationParams.originalCallback as? RewardedInterstitialAdLoadCallback)?.onAdFailedToLoad(loadAdError)
        }

        override fun onAdLoaded(ad: RewardedInterstitialAd) {
            super.onAdLoaded(ad)
            val originCallback = mediationParams.originalCallback as? RewardedInterstitialAdLoadCallback
            // The reason is read and then cleared at once, so it does not carry over to the next
            // load.
            val notVerifiedReason = SdkCore.notVerifyReason
            clearNotVerify()
            resetAdState()
            // With no wrapped object or with a pending reason, the ad goes straight to the app, a
            // failure is reported if a reason exists, and the wrapper neither stores nor tracks
            // the ad.
            if (adRef.get() == null || notVerifiedReason != null) {
                originCallback?.onAdLoaded(ad)
                notVerifiedReason?.let { reason ->
                    adContext.reportNotVerified(
                        AdVerificationFailure(
                            AdFormat.REWARDED_INTERSTITIAL,
                            ad.adUnitId,
                            adRef.get(),
                            AdSdk.NONE,
                            null,
                            ahListener,
                            reason
                        )
                    )
                }
                return
            }
            adContext?.setAdLoaded(true)
            adRef.get()?.rewardedInterstitialAd = ad
            // First adapter that served without error names the network, else AdMob itself
            val networkName =
                ad.responseInfo.adapterResponses
                    .firstNotNullOfOrNull { info ->
                        if (info.adError == null && !TextUtils.isEmpty(info.adapterClassName)) {
                            info.adapterClassName
                        } else {
                            null
                        }
                    } ?: AdSdk.ADMOB.getName()

            // invokeOnCompletion runs the block below however this coroutine ends, including the
            // early return for a blocked ad, so the app's callback waits for reporting but is not
            // skipped.
            scope.launch {
                // The assertion assumes adRef still holds the object checked above; if it was
                // cleared since, this throws.
                val adInfo = createAdInfo(adRef.get()!!, null, null)

                AdInfoReporter.registerResponseInfo(ad.responseInfo, adInfo)
                AdInfoReporter.registerAdLoaded(ad, adInfo, networkName = networkName)

                handleLoaded(ad, adInfo, networkName = networkName)

                if (isAdBlocked(adNetworkUnit, AdFormat.REWARDED_INTERSTITIAL)) return@launch
                listener = adNetworkUnit?.listener
                responseId = ad.responseInfo.responseId
                listener?.onAdLoaded(adNetworkUnit?.syncObject)
            }.invokeOnCompletion {
                // finally makes onLoadCallbackDelivered run even if the app's callback throws, but
                // the setup steps after it are then skipped.
                scope?.launch(Dispatchers.Main) {
                    try {
                        originCallback?.onAdLoaded(ad)
                    } finally {
                        adContext?.onLoadCallbackDelivered()
                    }
                    setupLoadedAd(ad)
                    notifyAdReady()
                    setFullScreenCallback(ad.fullScreenContentCallback)
                    attachFullScreenCallback()
                }
            }
        }
    }

    inner class FullScreenCallback : FullScreenContentCallback() {

        override fun onAdClicked() {
            super.onAdClicked()
            listener?.onAdClicked()
            fullScreenCallback?.onAdClicked()
        }

        override fun onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent()
            listener?.onAdClosed()
            // All dismissal cleanup depends on eventBus; the app's dismiss callback and
            // notifyAdDismissed are posted to run later, while the references are cleared straight
            // away.
            eventBus?.dispatchSync {
                clearNotVerify()
                ClassChecker.post {
                    fullScreenCallback?.onAdDismissedFullScreenContent()
                    notifyAdDismissed()
                }
                clearAdReferences()
            }
        }

        /**
         * Unlike dismissal, a show failure clears the references directly, without going through
         * eventBus.
         */
        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            super.onAdFailedToShowFullScreenContent(adError)
            fullScreenCallback?.onAdFailedToShowFullScreenContent(adError)
            clearAdReferences()
            notifyAdShowFailed()
        }

        override fun onAdImpression() {
            super.onAdImpression()
            fullScreenCallback?.onAdImpression()
        }

        override fun onAdShowedFullScreenContent() {
            super.onAdShowedFullScreenContent()
            adContext.onAdShown()
            listener?.onAdDisplayed(adRef.get()?.getRewardedInterstitialAd())
            fullScreenCallback?.onAdShowedFullScreenContent()
            notifyAdShown()
        }

        /**
         * Detaches the wrapper's listener and drops the ad, so this adapter cannot show it again.
         */
        private fun clearAdReferences() {
            adRef.get()?.getRewardedInterstitialAd()?.fullScreenContentCallback = null
            adRef.get()?.rewardedInterstitialAd = null
        }
    }

    override fun onStop() {
    }

    /**
     * Also records adUnitId, and throws if the wrapped object holds no ad.
     */
    override fun createAdInfo(view: AHAdmobRewardedInterstitialAd, creativeId: String?, excludedData: Any?): AdInfo2 {
        val rewardedInterstitialAd = view.rewardedInterstitialAd
        adUnitId = rewardedInterstitialAd?.adUnitId
        return AdInfo2(AdSdk.ADMOB, rewardedInterstitialAd!!, AdFormat.REWARDED_INTERSTITIAL, rewardedInterstitialAd.adUnitId)
    }

    /**
     * Drops the saved app callback before base cleanup and releases the paid-event job after it.
     */
    override fun clear() {
        fullScreenCallback = null
        super.clear()
        cancelLoadTask()
    }

    fun cancelLoadTask() {
        loadTask?.release()
        loadTask = null
    }
}
