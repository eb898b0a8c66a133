/*
 * Loads and shows one AppLovin interstitial through ApplovinAds, holding the received ad in
 * pendingAd between the load callback and the show call. Preparation applies privacy settings and
 * initializes the SDK, whose success callback starts the load. adReceived stores the ad and
 * showInActivity takes it under the same lock. Display, hide or load failure clears pendingAd, and
 * hiding also starts the next load before dismissal is reported.
 */
package app.applovin

import android.app.Activity
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.applovin.sdk.AppLovinSdk
import com.elvelin.inventory.navidad.adapters.applovin.placements.ApplovinPlacementData
import timber.log.Timber
import app.logging.inventoryLogger
import ad.adapter.CreationContext
import ad.adapter.AdAdapter.AdapterFilterReason
import app.ads2.AppService
import ads.events.AdEventListener
import ads.adapter2.AdAdapter
import ads.errors.AdShowError
import ads.errors.AdShowErrorReason

internal class ApplovinRewardedInterstitialAdapter(
    creationContext: CreationContext,
    appServices: AppService,
    adAdapterCallbackDispatcher: AdEventListener,
    private val configurator: AppLovinPrivacyConfigurator
) : AdAdapter(creationContext, appServices, adAdapterCallbackDispatcher),
    AppLovinAdLoadListener,
    AppLovinAdDisplayListener,
    AppLovinAdClickListener,
    AppLovinAdVideoPlaybackListener {

    private val placementData = ApplovinPlacementData.fromMap(creationContext.common.placements)
    private val errorFactory = ErrorMapper()

    /**
     * Set by a load and cleared by the display, hide or load failure that follows; the callbacks
     * and show access it while locked on this.
     */
    private var pendingAd: AppLovinAd? = null

    public override fun onPrepareAd(activity: Activity) {
            log("loadAd() - Entry")
            configurator.applyPrivacySettings(appServices)

            val appContext = activity.applicationContext
            // The load is started from the success callback, not directly here.
            ApplovinInit.initialize(
                context = appContext,
                sdkKey = placementData.sdkKey,
                verboseDebugMode = appServices.developmentModeService.isDebugMode,
                creativeDebuggerEnabled = appServices.developmentModeService.isTestAds,
                success = { sdk ->
                    loadInterstitial(activity,sdk)
                }
            )
            log("loadAd() - Exit")
    }

    private fun loadInterstitial(activity: Activity,sdk: AppLovinSdk) {
        ApplovinAds.loadInterstitial(
            activity = activity,
            zoneId = placementData.zoneId,
            listener = this
        )
    }

    override fun showInActivity(activity: Activity) {
        log("showAd() - Entry")

        val pending: AppLovinAd
        // The ad is read under the lock but shown outside it, so the SDK show call is not made
        // while holding the monitor.
        synchronized(this) {
            val current = pendingAd
            if (current == null) {
                invokeAdShowFailed(AdShowError(AdShowErrorReason.AD_NOT_READY, "Applovin not ready to show interstital ad."))
                log("showAd() - Exit")
                // Returning here also leaves the synchronized block, after the not-ready failure
                // has been reported.
                return
            }
            pending = current
        }

        val shown = ApplovinAds.showInterstitial(
            activity = activity,
            appLovinAd = pending,
            appLovinAdDisplayListener = this,
            appLovinAdClickListener = this,
            appLovinAdVideoPlaybackListener = this,
            appLovinAdLoadListener = this
        )
        // A false result is reported as OTHER rather than AD_NOT_READY.
        if (shown) {
            invokeAdShown()
        } else {
            log("AppLovinAd is null")
            invokeAdShowFailed(AdShowError(AdShowErrorReason.OTHER, "Applovin interstital ad not set."))
        }

        log("showAd() - Exit")
    }

    override fun adClicked(p0: AppLovinAd?) {
        log("adClicked() - Invoked")
        invokeAdClicked()
    }

    override fun adDisplayed(p0: AppLovinAd?) {
        log("adDisplayed() - Invoked")
        invokeAdShownCallback()
        // Clearing on display keeps a later showInActivity from showing the same ad again.
        synchronized(this) {
            pendingAd = null
        }
    }

    override fun adHidden(p0: AppLovinAd?) {
        log("adHidden() - Invoked")
        synchronized(this) {
            pendingAd = null
        }
        // The next ad starts loading before dismissal is reported, so a fresh ad can be pending by
        // the next show request.
        startLoad()
        invokeAdDismissed(true)
    }

    override fun adReceived(ad: AppLovinAd?) {
        log("adReceived() - Invoked")
        synchronized(this) {
            // A null ad is stored as is, and a later show then fails as not ready.
            pendingAd = ad
        }
        invokeAdLoaded()
    }

    override fun getFilterReason(): AdapterFilterReason? {
        // childDirected is compared with true, so false or null leaves the adapter unfiltered.
        if (appServices.privacyService.childDirected == true)
            return AdapterFilterReason.CHILD_DIRECTED
        return null
    }

    override fun failedToReceiveAd(errorCode: Int) {
        log("failedToReceiveAd() - Invoked")
        synchronized(this) {
            // Any earlier pending ad is discarded, so a failed reload leaves nothing to show.
            pendingAd = null
        }
        val error = errorFactory.mapError(errorCode.toString(), "Failed to receive ad.")
        invokeAdLoadFailed(error)
    }

    override fun cleanupAdapter() {
        log("cleanupAdapter() - Invoked")
        pendingAd = null
    }

    private fun log(message: String) {
        Timber.inventoryLogger("applovin").log("[ApplovinRewardedInterstitialAdapter] $message")
    }

    override fun videoPlaybackBegan(p0: AppLovinAd?) {
        log("videoPlaybackBegan() - Invoked")
    }

    override fun videoPlaybackEnded(p0: AppLovinAd?, p1: Double, p2: Boolean) {
        log("videoPlaybackEnded() - Invoked")
    }
}
