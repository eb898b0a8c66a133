/*
 * Serves rewarded video ads through AppLovin, acting as its own load, display, click, reward and
 * playback listener. Preparing configures the request and, in the SDK initialization callback,
 * creates and preloads an incentivized interstitial that it keeps in rewardedAd. adReceived only
 * reports the load, because that object holds the ad. Each show resets two flags, which the reward
 * and playback callbacks then set. adHidden uses these flags to decide whether to call
 * dismissLater before it reports the dismissal.
 */
package applovin.adapter

import android.app.Activity
import androidx.annotation.UiThread
import ads.adapter.AdAdapter
import ads.adapter.AdapterContext
import ads.error.AdAdapterShowError
import ads.error.AdShowError
import ads.events.AdEventListener
import app.adapter.BaseAdAdapter
import app.logging.itemLogger
import app.service2.AppService
import app.tags.LogTags
import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdRewardListener
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.elvelin.inventory.navidad.adapters.applovin.placements.ApplovinPlacementData

internal class ApplovinRewardedAdapter : BaseAdAdapter,
    AppLovinAdLoadListener,
    AppLovinAdDisplayListener,
    AppLovinAdClickListener,
    AppLovinAdRewardListener,
    AppLovinAdVideoPlaybackListener {

    /**
     * Set in the initialization callback and cleared by cleanupAdapter2. While it is null, or its
     * ad is not ready, showInActivity reports AD_NOT_READY.
     */
    private var rewardedAd: AppLovinIncentivizedInterstitial? = null
    /**
     * Set only by userRewardVerified and reset at the start of each show.
     */
    private var rewardVerified = false
    /**
     * Set by videoPlaybackEnded, cleared by validation error -600, and reset at the start of each
     * show.
     */
    private var videoEnded = false

    private val ibaConfigurator: ApplovinIbaConfigurator
    private val placementData: ApplovinPlacementData
    private val errorFactory = SdkErrorMapper()

    constructor(
        creationContext: AdapterContext,
        appServices: AppService,
        adAdapterCallbackDispatcher: AdEventListener,
        applovinIbaConfigurator: ApplovinIbaConfigurator
    ) : super(creationContext, appServices, adAdapterCallbackDispatcher) {
        this.ibaConfigurator = applovinIbaConfigurator
        placementData = ApplovinPlacementData.create(creationContext.common.params)
    }

    private fun log(msg: String) {
        itemLogger(LogTags, "applovin").log("[ApplovinRewardedAdapter] $msg")
    }

    @UiThread
    override fun onPrepareAd(activity: Activity) {
        log("loadAd() - Entry")

        ibaConfigurator.configure(request)

        ApplovinInit.initialize(
            activity.applicationContext,
            placementData.sdkKey,
            request.settings.debugMode,
            request.settings.verboseLogging
        ) { sdk ->
            rewardedAd = ApplovinAdHelper.preloadRewardedAd(
                activity,
                placementData.zoneId,
                this
            )
        }

        log("loadAd() - Exit")
    }

    @UiThread
    override fun showInActivity(activity: Activity) {
        log("showAd() - Entry")

        // Resetting both flags here stops a reward or playback end from an earlier show from
        // triggering dismissLater for this one.
        rewardVerified = false
        videoEnded = false

        // Ready means the object exists and the SDK reports an ad ready to display. notifyAdShown
        // follows the show call directly, while adDisplayed later sends notifyAdShownCallback.
        if (ApplovinAdHelper.isRewardedReady(rewardedAd)) {
            ApplovinAdHelper.showRewarded(
                activity,
                rewardedAd,
                this,
                this,
                this,
                this
            )

            notifyAdShown()
        } else {
            log("AppLovinIncentivizedInterstitial is null")
            notifyAdShowFailed(
                AdShowError(
                    AdAdapterShowError.AD_NOT_READY,
                    "Applovin not ready to show rewarded ad."
                )
            )
        }

        log("showAd() - Exit")
    }

    override fun adClicked(ad: AppLovinAd?) {
        log("adClicked() - Invoked")

        notifyAdClicked()
    }

    override fun adDisplayed(ad: AppLovinAd?) {
        notifyAdShownCallback()
        log("adDisplayed() - Invoked")
    }

    override fun adHidden(ad: AppLovinAd?) {
        log("adHidden() - Invoked")

        // Both flags must be true here, for example after userRewardVerified and then
        // videoPlaybackEnded. A verified reward with the video closed early, or a finished video
        // with a rejected or over-quota reward, skips dismissLater. The dismissal is reported in
        // every case.
        if (rewardVerified && videoEnded) {
            // The reward was verified and the video played to the end
            dismissLater()
        }

        notifyAdDismissed(emitShownEvent = true)
    }

    override fun adReceived(ad: AppLovinAd?) {
        log("adReceived() - Invoked")

        notifyAdLoaded()
    }

    override val filterReason: AdAdapter.FilterReason?
        get() = if (request.privacy.childDirected == true) {
            AdAdapter.FilterReason.CHILD_DIRECTED
        } else {
            null
        }

    @UiThread
    override fun cleanupAdapter2() {
        log("cleanupAdapter() - Invoked")
        // After this, isRewardedReady returns false until onPrepareAd runs again.
        rewardedAd = null
    }

    override fun failedToReceiveAd(errorCode: Int) {
        log("failedToReceiveAd() - Invoked")

        notifyAdLoadFailed(errorFactory.toAdapterError("$errorCode", "Failed to receive ad."))
    }

    /**
     * Over-quota and rejected rewards only log. rewardVerified stays false, so adHidden will not
     * call dismissLater.
     */
    override fun userOverQuota(ad: AppLovinAd?, response: Map<String?, String?>?) {
        log("userOverQuota() - Invoked")
    }

    override fun userRewardRejected(ad: AppLovinAd?, response: Map<String?, String?>?) {
        log("userRewardRejected() - Invoked")
    }

    override fun userRewardVerified(ad: AppLovinAd?, response: Map<String?, String?>?) {
        log("userRewardVerified() - Invoked")
        rewardVerified = true
    }

    override fun validationRequestFailed(ad: AppLovinAd?, errorCode: Int) {
        // Error -600, logged as UserClosedVideo, clears videoEnded. The outcome depends on
        // callback order: a videoPlaybackEnded that arrives later sets the flag back to true.
        // Other codes only log and leave both flags as they are.
        if (errorCode == -600) {
            log("validationRequestFailed() - Error = UserClosedVideo")
            videoEnded = false
            return
        }

        log("validationRequestFailed() - Error = errorNum[$errorCode]")
    }

    override fun videoPlaybackBegan(ad: AppLovinAd?) {
        log("videoPlaybackBegan() - Invoked")
    }

    override fun videoPlaybackEnded(ad: AppLovinAd?, percentWatched: Double, fullyWatched: Boolean) {
        log("videoPlaybackEnded() - Invoked")
        videoEnded = true
    }
}
