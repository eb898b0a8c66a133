/*
 * Adapts an AppLovin banner to the BaseBannerAd lifecycle: onPrepareAd applies privacy settings,
 * initializes the SDK and, in the init callback, creates the banner view with this object as its
 * display, click and load listener. AppLovin callbacks then come back through this adapter:
 * adReceived renders into the stored view and reports a load, failures are mapped to
 * AdRequestError, and display, click and hide events are forwarded as base-class events. adView is
 * the shared state; cleanupAdapter destroys and clears it, after which late load results are
 * dropped.
 */
package app.applovin

import ad.adapter.AdAdapter
import ad.adapter.AdapterInitializer
import ad.adapter.CreationContext
import adapter.filter.AdapterFilterContext
import adapter.filter.adapterFilterContext
import adformat.siriusLogger
import ads.banner.BaseBannerAd
import ads.events.AdEventListener
import android.app.Activity
import android.content.Context
import android.view.View
import app.ads2.AppService
import com.applovin.adview.AppLovinAdView
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinSdk
import com.elvelin.inventory.navidad.adapters.applovin.payloads.ApplovinPayloadData
import com.elvelin.inventory.navidad.adapters.applovin.placements.ApplovinPlacementData

internal class ApplovinBannerAdapter(
    creationContext: CreationContext.Banner,
    appServices: AppService,
    adAdapterCallbackDispatcher: AdEventListener,
    private val applovinIbaConfigurator: AppLovinPrivacyConfigurator
) : BaseBannerAd(creationContext, appServices, adAdapterCallbackDispatcher),
    AppLovinAdDisplayListener,
    AppLovinAdClickListener,
    AppLovinAdLoadListener,
    AdapterInitializer {

    private var adView: AppLovinAdView? = null
    private val placementData = ApplovinPlacementData.fromMap(creationContext.common.placements)
    private val payloadData = ApplovinPayloadData.fromMap(creationContext.common.payload)
    private val errorMapper = ErrorMapper()

    override fun onPrepareAd(activity: Activity) {
        siriusLogger.debug("loadAd() - Entry")

        // Runs before super.onPrepareAd and SDK initialization so the consent and doNotSell values
        // are handed to AppLovinPrivacySettings before the banner view is created.
        applovinIbaConfigurator.applyPrivacySettings(appServices)

        super.onPrepareAd(activity)

        // adView is only assigned inside this callback, so until it runs createAdView returns null
        // and adReceived returns early.
        ApplovinInit.initialize(
            context = activity.applicationContext,
            sdkKey = placementData.sdkKey,
            verboseDebugMode = appServices.developmentModeService.isDebugMode,
            creativeDebuggerEnabled = appServices.developmentModeService.isTestAds
        ) { sdk ->
            adView = ApplovinAds.createBannerView(activity, sdk, placementData.zoneId, this, this, this)
        }

        siriusLogger.debug("loadAd() - Exit")
    }

    override fun createAdView(): View? {
        siriusLogger.debug("getAdView() - Entry")
        // invokeAdShown is reported only when ApplovinAds.hasBannerView accepts the current view;
        // the view is returned either way, including null.
        if (ApplovinAds.hasBannerView(adView)) {
            invokeAdShown()
        }
        siriusLogger.debug("getAdView() - Exit")
        return adView
    }

    override fun initialize(context: Context) {
        // Turns verbose logging on for the SDK instance of this context regardless of the
        // debug-mode flag passed to ApplovinInit.
        AppLovinSdk.getInstance(context).settings.setVerboseLogging(true)
    }

    override fun adClicked(ad: AppLovinAd?) {
        siriusLogger.debug("adClicked() - Invoked")
        invokeAdClicked()
    }

    override fun adDisplayed(ad: AppLovinAd?) {
        siriusLogger.debug("adDisplayed() - Invoked")
        invokeAdShownCallback()
    }

    /**
     * Passes shouldCleanup = false, leaving adView in place; in this class adView is released only
     * by cleanupAdapter.
     */
    override fun adHidden(ad: AppLovinAd?) {
        siriusLogger.debug("adHidden() - Invoked")
        // Dismiss ad
        invokeAdDismissed(shouldCleanup = false)
    }

    override fun adReceived(ad: AppLovinAd?) {
        siriusLogger.debug("adReceived() - Invoked")
        // Render ad view; a result that arrives after cleanup cleared the view is ignored.
        val banner = adView ?: return
        ApplovinAds.renderBannerAd(banner, ad)
        invokeAdLoaded()
    }

    override fun getFilterReason(): AdAdapter.AdapterFilterReason? {
        // Only an explicit true filters the adapter: childDirected null or false gives null (not
        // filtered), and true gives CHILD_DIRECTED.
        return if (appServices.privacyService.childDirected != true) null
        else AdAdapter.AdapterFilterReason.CHILD_DIRECTED
    }

    /**
     * @param code The error code.
     */
    override fun failedToReceiveAd(code: Int) {
        siriusLogger.debug("failedToReceiveAd(Error - $code) - Invoked")
        // The Int code is turned into a string for ErrorMapper, which parses it back; for example,
        // -1001 becomes SDK_TIMEOUT, and an unlisted code such as 5 becomes OTHER.
        synchronized(this) { invokeAdLoadFailed(errorMapper.mapError(code.toString(), "Failed to receive ad.")) }
    }

    override fun cleanupAdapter() {
        siriusLogger.debug("cleanupAdapter() - Invoked")
        // Destroy ad view if it exists
        adView?.apply(AppLovinAdView::destroy)
        // Clearing the field makes a late adReceived return without rendering and makes
        // createAdView return null.
        adView = null
    }

    override val adapterInfo: AdapterFilterContext
        get() = adapterFilterContext {
            // Built fresh on every read, so the load count reflects resumeCount at that moment;
            // the storage cap is fixed at 1 and the max cap comes from the payload.
            setLoadCount(resumeCount.get())
            setProviderNetwork(dataCollector.common.adNetworkName)
            setAdUnit(dataCollector.common.adUnit.unitId)
            setStorageCount(priority)
            setStorageCap(1)
            setMaxCap(payloadData.maxCap)
        }
}
