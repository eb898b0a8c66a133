/*
 * Serves interstitial ads through AppLovin for the surrounding ad framework, acting as its own
 * load, display, click and playback listener. Preparing configures the request and, in the SDK
 * initialization callback, starts an interstitial load; adReceived then stores the ad and reports
 * it loaded. performShow hands the stored ad to ApplovinAdHelper.showInterstitial. adDisplayed,
 * adHidden, failedToReceiveAd and cleanupAdapter2 each clear it, so one loaded ad is shown at most
 * once. Most reads and writes of the ad field take this object's lock.
 */
package applovin.adapter

import android.app.Activity
import androidx.annotation.UiThread
import ads.AdapterWithCallbacks
import ads.adapter.AdAdapter
import ads.adapter.AdapterContext
import ads.error.AdAdapterShowError
import ads.error.AdShowError
import ads.events.AdEventListener
import app.logging.itemLogger
import app.service2.AppService
import app.tags.LogTags
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.elvelin.inventory.navidad.adapters.applovin.placements.ApplovinPlacementData

internal class ApplovinInterstitialAdapter :
    AdapterWithCallbacks,
    AppLovinAdLoadListener,
    AppLovinAdDisplayListener,
    AppLovinAdClickListener,
    AppLovinAdVideoPlaybackListener {

    private val ibaConfigurator: ApplovinIbaConfigurator
    private val placementData: ApplovinPlacementData
    private val errorFactory = SdkErrorMapper()
    /**
     * Null until adReceived runs; holds the single ad that is ready to show.
     */
    private var appLovinAd: AppLovinAd? = null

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
        itemLogger(LogTags, "applovin").log("[ApplovinInterstitialAdapter] $msg")
    }

    @UiThread
    override fun onPrepareAd(activity: Activity) {
        log("loadAd() - Entry")

        ibaConfigurator.configure(request)

        // The load is started only from the lambda given to ApplovinInit.initialize, never
        // directly, and this adapter is passed as the load listener.
        ApplovinInit.initialize(
            activity.applicationContext,
            placementData.sdkKey,
            request.settings.debugMode,
            request.settings.verboseLogging
        ) { sdk -> ApplovinAdHelper.loadInterstitialAd(activity, placementData.zoneId, this) }

        log("loadAd() - Exit")
    }

    @UiThread
    override fun performShow(activity: Activity) {
        log("showAd() - Entry")

        // The return inside run leaves performShow entirely after AD_NOT_READY is reported.
        // Because synchronized is inline, the lock is released on that early return.
        val adToShow = synchronized(this) {
            appLovinAd
                ?: run {
                    val e = AdShowError(AdAdapterShowError.AD_NOT_READY, "Applovin not ready to show interstitial ad.")
                    notifyAdShowFailed(e)
                    log("showAd() - Exit")
                    return
                }
        }

        // This adapter is passed as the display, load, click and playback listener. notifyAdShown
        // is sent as soon as the call returns true, without waiting for adDisplayed, which sends
        // notifyAdShownCallback separately.
        if (ApplovinAdHelper.showInterstitial(activity, adToShow, this, this, this, this)) {
            notifyAdShown()
        } else {
            log("AppLovinAd is null")
            notifyAdShowFailed(AdShowError(AdAdapterShowError.OTHER, "Applovin interstital ad not set."))
        }

        log("showAd() - Exit")
    }

    override fun adClicked(ad: AppLovinAd?) {
        log("adClicked() - Invoked")

        notifyAdClicked()
    }

    override fun adDisplayed(ad: AppLovinAd?) {
        log("adDisplayed() - Invoked")

        // Clearing the ad after display stops a second performShow from showing the same ad. Until
        // a new load succeeds, performShow reports AD_NOT_READY.
        notifyAdShownCallback()

        synchronized(this) {
            appLovinAd = null
        }
    }

    override fun adHidden(ad: AppLovinAd?) {
        log("adHidden() - Invoked")

        synchronized(this) {
            appLovinAd = null
        }

        notifyAdDismissed(emitShownEvent = true)
    }

    override fun adReceived(ad: AppLovinAd?) {
        log("adReceived() - Invoked")

        synchronized(this) {
            appLovinAd = ad
        }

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

        // Drop any ad that was loaded but not shown
        appLovinAd = null
    }

    override fun failedToReceiveAd(errorCode: Int) {
        log("failedToReceiveAd() - Invoked")

        synchronized(this) {
            appLovinAd = null
        }
        // The integer SDK code reaches the mapper as a string; for example, an errorCode of 5
        // becomes "5".
        notifyAdLoadFailed(errorFactory.toAdapterError("$errorCode", "Failed to receive ad."))
    }

    override fun videoPlaybackBegan(ad: AppLovinAd?) {
        log("videoPlaybackBegan() - Invoked")
    }

    override fun videoPlaybackEnded(ad: AppLovinAd?, percentViewed: Double, fullyWatched: Boolean) {
        log("videoPlaybackEnded() - Invoked")
    }
}
