package app.applovin

import android.app.Activity
import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdRewardListener
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.applovin.sdk.AppLovinSdk
import com.elvelin.inventory.navidad.adapters.applovin.placements.ApplovinPlacementData
import timber.log.Timber
import app.logging.inventoryLogger
import ad.adapter.CreationContext
import ad.adapter.AdAdapter.AdapterFilterReason
import ads.adapter2.AdAdapter
import ads.errors.AdShowError
import ads.errors.AdShowErrorReason

/**
 * Rewarded adapter that is its own load, display, click, reward and playback listener. The two
 * flags below record how the last shown ad ended, and that decides whether a reward is reported when
 * it is hidden.
 */
internal class ApplovinRewardedAdapter(
    creationContext: CreationContext,
    appServices: app.ads2.AppService,
    adAdapterCallbackDispatcher: ads.events.AdEventListener,
    private val configurator: AppLovinPrivacyConfigurator
) : AdAdapter(creationContext, appServices, adAdapterCallbackDispatcher),
    AppLovinAdLoadListener,
    AppLovinAdDisplayListener,
    AppLovinAdClickListener,
    AppLovinAdRewardListener,
    AppLovinAdVideoPlaybackListener {

    private val placementData = ApplovinPlacementData.fromMap(creationContext.common.placements)
    private val errorFactory = ErrorMapper()

    private var incentivizedAd: AppLovinIncentivizedInterstitial? = null

    /**
     * Both flags are cleared at each show. adHidden reports the reward only when both are true.
     */
    private var videoEnded = false
    private var rewardVerified = false

    /**
     * Privacy settings are applied before initialization starts. The ad is created only in the
     * completion callback, so no load request exists until the SDK reports it is ready.
     */
    override fun onPrepareAd(activity: Activity) {
            log("loadAd() - Entry")
            configurator.applyPrivacySettings(appServices)

            val appContext = activity.applicationContext
            ApplovinInit.initialize(
                context = appContext,
                sdkKey = placementData.sdkKey,
                verboseDebugMode = appServices.developmentModeService.isDebugMode,
                creativeDebuggerEnabled = appServices.developmentModeService.isTestAds,
                success = { sdk ->
                    createIncentivizedAd(activity, sdk)
                }
            )
            log("loadAd() - Exit")
    }

    private fun createIncentivizedAd(activity: Activity, sdk: AppLovinSdk) {
        incentivizedAd = ApplovinAds.createRewardedAd(
            activity = activity,
            zoneId = placementData.zoneId,
            appLovinAdLoadListener = this
        )
    }

    override fun showInActivity(activity: Activity) {
        log("showAd() - Entry")

        // Cleared per show so that flags left by an earlier ad cannot trigger a reward for this
        // one.
        videoEnded = false
        rewardVerified = false


        // When the ad is not ready, no listeners are attached and the show is reported as failed
        // with AD_NOT_READY.
        if (ApplovinAds.isRewardedReady(incentivizedAd)) {
            ApplovinAds.showRewardedAd(
                activity = activity,
                appLovinIncentivizedInterstitial = incentivizedAd,
                appLovinAdDisplayListener = this,
                appLovinAdRewardListener = this,
                appLovinAdVideoPlaybackListener = this,
                appLovinAdClickListener = this
            )
            invokeAdShown()
        } else {
            log("AppLovinIncentivizedInterstitial is null")
            invokeAdShowFailed(AdShowError(AdShowErrorReason.AD_NOT_READY, "Applovin not ready to show rewarded ad."))
        }

        log("showAd() - Exit")
    }

    override fun adClicked(p0: AppLovinAd?) {
        log("adClicked() - Invoked")
        invokeAdClicked()
    }

    override fun adDisplayed(p0: AppLovinAd?) {
        invokeAdShownCallback()
        log("adDisplayed() - Invoked")
    }

    override fun adHidden(p0: AppLovinAd?) {
        log("adHidden() - Invoked")
        // The reward is reported only after a verified reward and a finished video. Otherwise the ad
        // is dismissed without one, and dismissal is reported in both cases.
        if (rewardVerified && videoEnded) {
            startLoad()
        }
        invokeAdDismissed(true)
    }

    override fun adReceived(p0: AppLovinAd?) {
        log("adReceived() - Invoked")
        invokeAdLoaded()
    }

    override fun getFilterReason(): AdapterFilterReason? {
        // Compared with true so that a null answer counts as not child-directed.
        if (appServices.privacyService.childDirected == true)
            return AdapterFilterReason.CHILD_DIRECTED
        return null
    }

    override fun failedToReceiveAd(errorCode: Int) {
        log("failedToReceiveAd() - Invoked")
        // The numeric code is passed as its string form, e.g. -1 becomes "-1".
        val error = errorFactory.mapError(errorCode.toString(), "Failed to receive ad.")
        invokeAdLoadFailed(error)
    }

    override fun cleanupAdapter() {
        log("cleanupAdapter() - Invoked")
        incentivizedAd = null
    }

    private fun log(message: String) {
        Timber.inventoryLogger("applovin").log("[ApplovinRewardedAdapter] $message")
    }

    override fun userOverQuota(p0: AppLovinAd?, p1: MutableMap<String, String>?) {
        log("userOverQuota() - Invoked")
    }

    override fun userRewardRejected(p0: AppLovinAd?, p1: MutableMap<String, String>?) {
        log("userRewardRejected() - Invoked")
    }

    override fun userRewardVerified(p0: AppLovinAd?, p1: MutableMap<String, String>?) {
        log("userRewardVerified() - Invoked")
        rewardVerified = true
    }

    override fun validationRequestFailed(adLoaded: AppLovinAd?, errorCode: Int) {
        // -600: the user closed the video before it finished
        if (errorCode == -600) {
            log("validationRequestFailed() - Error = UserClosedVideo")
            // Clearing this blocks the reward in adHidden, even if an earlier playback-ended event
            // had set it.
            videoEnded = false
        } else {
            log("validationRequestFailed() - Error = errorNum[$errorCode]")
        }
    }

    override fun videoPlaybackBegan(p0: AppLovinAd?) {
        log("videoPlaybackBegan() - Invoked")
    }

    override fun videoPlaybackEnded(p0: AppLovinAd?, p1: Double, p2: Boolean) {
        log("videoPlaybackEnded() - Invoked")
        videoEnded = true
    }

}
