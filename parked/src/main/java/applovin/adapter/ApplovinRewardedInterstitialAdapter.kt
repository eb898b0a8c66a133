/*
 * Serves rewarded interstitial ads through AppLovin using the plain interstitial load and show
 * path, with the adapter as its own load, display, click and playback listener. Preparing
 * configures the request and loads an interstitial from the SDK initialization callback;
 * adReceived then stores the ad under this object's lock and reports it loaded. showInActivity
 * passes the stored ad to ApplovinAdHelper.showInterstitial. Display, hide, load failure and
 * cleanup each clear the ad, so each ad is shown at most once. No reward listener is attached, and
 * closing the ad always calls dismissLater before the dismissal is reported.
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
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.elvelin.inventory.navidad.adapters.applovin.placements.ApplovinPlacementData

internal class ApplovinRewardedInterstitialAdapter :
    BaseAdAdapter,
    AppLovinAdLoadListener,
    AppLovinAdDisplayListener,
    AppLovinAdClickListener,
    AppLovinAdVideoPlaybackListener {

    private val ibaConfigurator: ApplovinIbaConfigurator
    private val placementData: ApplovinPlacementData
    private val errorFactory = SdkErrorMapper()
    /**
     * Holds the loaded ad between adReceived and the show; null means nothing is ready.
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
        itemLogger(LogTags, "applovin").log("[ApplovinRewardedInterstitialAdapter] $msg")
    }

    @UiThread
    public override fun onPrepareAd(activity: Activity) {
        log("loadAd() - Entry")

        ibaConfigurator.configure(request)

        // Uses the same interstitial load as the plain interstitial adapter: by zone id, or by
        // interstitial size when the zone is null or blank.
        ApplovinInit.initialize(
            activity.applicationContext,
            placementData.sdkKey,
            request.settings.debugMode,
            request.settings.verboseLogging
        ) { sdk -> ApplovinAdHelper.loadInterstitialAd(activity, placementData.zoneId, this) }

        log("loadAd() - Exit")
    }

    @UiThread
    override fun showInActivity(activity: Activity) {
        log("showAd() - Entry")

        // Returning from inside run exits showInActivity after AD_NOT_READY is reported. The
        // inline synchronized block releases the lock on that path.
        val adToShow = synchronized(this) {
            appLovinAd
                ?: run {
                    val e = AdShowError(AdAdapterShowError.AD_NOT_READY, "Applovin not ready to show interstital ad.")
                    notifyAdShowFailed(e)
                    log("showAd() - Exit")
                    return
                }
        }

        // notifyAdShown is sent as soon as showInterstitial returns true, separately from the
        // notifyAdShownCallback sent later in adDisplayed.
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

        notifyAdShownCallback()

        // Because the ad is cleared here, a second show before a new load reports AD_NOT_READY.
        synchronized(this) {
            appLovinAd = null
        }
    }

    override fun adHidden(ad: AppLovinAd?) {
        log("adHidden() - Invoked")

        synchronized(this) {
            appLovinAd = null
        }

        // dismissLater runs on every hide and does not wait for a verified reward or a finished
        // video. No reward or playback state is tracked here, since the playback callbacks only
        // log.
        dismissLater()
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
        // The SDK's integer code is turned into its decimal string before mapping; for example, 5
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
