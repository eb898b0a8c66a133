/*
 * Shows an AppLovin banner through the shared timed-ad base class, turning SDK load, display,
 * click and hide callbacks into the base class's notify calls. onPrepareAd applies privacy
 * settings, then waits for ApplovinInit to hand back a ready SDK before building the banner view
 * with this object as every listener. adReceived renders the ad into that view and reports it
 * loaded, and createView returns the view. cleanupAdapter destroys the view, after which late load
 * results are dropped.
 */
package applovin.adapter

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.annotation.UiThread
import ads.adapter.AdAdapter
import ads.adapter.AdAdapterFactory.BannerAdFeatures
import ads.adapter.AdapterInitializer
import ads.events.AdEventListener
import ads.filter.AdSettings
import ads.filter.AdapterFilters2
import ads.logging.logger
import app.service2.AppService
import adbanner.TimedAdBase
import com.applovin.adview.AppLovinAdView
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinSdk
import com.elvelin.inventory.navidad.adapters.applovin.payloads.ApplovinPayloadData
import com.elvelin.inventory.navidad.adapters.applovin.placements.ApplovinPlacementData

class AppLovinAdapter(
    creationContext: BannerAdFeatures,
    appServices: AppService,
    adAdapterCallbackDispatcher: AdEventListener,
    private val applovinIbaConfigurator: ApplovinPrivacy,
) : TimedAdBase(creationContext, appServices, adAdapterCallbackDispatcher), AppLovinAdDisplayListener,
  AppLovinAdClickListener, AppLovinAdLoadListener, AdapterInitializer {

  /**
   * Null until the init callback in onPrepareAd runs, which can be after onPrepareAd returns, and
   * null again after cleanupAdapter.
   */
  private var adView: AppLovinAdView? = null

  private val placementData = ApplovinPlacementData.from(creationContext.common.placement())

  private val payloadData = ApplovinPayloadData.from(creationContext.common.payload())

  private val errorMapper = SdkErrorMapper()

  @UiThread
  override fun onPrepareAd(activity: Activity) {
    logger.debug("loadAd() - Entry")

    // Runs before the SDK init is started, so consent and do-not-sell values are already set when
    // the SDK initializes.
    applovinIbaConfigurator.applyPrivacySettings(appServices)

    super.onPrepareAd(activity)

    val myActivity = activity
    val appContext = myActivity.applicationContext

    // The banner is built in the callback, which runs on the main thread either at once or after
    // initialization finishes, so onPrepareAd may return with adView still null.
    ApplovinInit.initialize(
        context = appContext,
        sdkKey = placementData.sdkKey,
        verbose = appServices.developmentModeService.verboseLogging(),
        collectAdvertisingId = appServices.developmentModeService.testDevice()
    ) { sdk ->
      adView = ApplovinAdHelper.createBannerAdView(
        activity = myActivity,
        sdk = sdk,
        zoneId = placementData.zoneId,
        adDisplayListener = this,
        adClickListener = this,
        adLoadListener = this
      )
    }

    logger.debug("loadAd() - Exit")
  }

  @UiThread
  override fun createView(): View? {
    logger.debug("getAdView() - Entry")
    // notifyAdShown fires only when a banner view exists; the view is returned either way,
    // possibly null.
    if (ApplovinAdHelper.hasBannerView(adView)) {
      notifyAdShown()
    }
    logger.debug("getAdView() - Exit")
    return adView
  }

  override fun initialize(context: Context) {
    // Only turns on verbose logging for the SDK instance; starting the SDK happens through
    // ApplovinInit in onPrepareAd.
    AppLovinSdk.getInstance(context).settings.setVerboseLogging(true)
  }

  override fun adClicked(ad: AppLovinAd?) {
    logger.debug("adClicked() - Invoked")
    notifyAdClicked()
  }

  override fun adDisplayed(ad: AppLovinAd?) {
    logger.debug("adDisplayed() - Invoked")
    notifyAdShownCallback()
  }

  override fun adHidden(ad: AppLovinAd?) {
    logger.debug("adHidden() - Invoked")
    notifyAdDismissed(false)
  }

  override fun adReceived(ad: AppLovinAd?) {
    logger.debug("adReceived() - Invoked")
    // Load callbacks only come from the view built in onPrepareAd, so adView is expected to be set
    // here. A result that arrives after it was cleared is ignored.
    val banner = adView ?: return
    ApplovinAdHelper.renderBanner(banner, ad)
    notifyAdLoaded()
  }

  override val filterReason: AdAdapter.FilterReason?
    get() {
      // A child-directed privacy flag filters this adapter out with CHILD_DIRECTED; otherwise no
      // filter reason is given.
      return when (appServices.privacyService.isChildDirected()) {
        true -> AdAdapter.FilterReason.CHILD_DIRECTED
        else -> null
      }
    }

  @UiThread
  override fun cleanupAdapter() {
    logger.debug("cleanupAdapter() - Invoked")

    // Clearing the field after destroy makes later adReceived calls return early instead of
    // rendering into a destroyed view.
    adView?.apply {
      destroy()
      adView = null
    }
  }

  override fun failedToReceiveAd(errorCode: Int) {
    logger.debug("failedToReceiveAd(Error - $errorCode) - Invoked")
    synchronized(this) {
      // The integer code is passed as text and mapped by SdkErrorMapper, so 204 becomes NO_FILL.
      notifyAdLoadFailed(
        errorMapper.toAdapterError(
          errorCode.toString(),
          "Failed to receive ad."
        )
      )
    }
  }

  override fun getAdSettings(): AdSettings = AdapterFilters2.build {
    setIabConfigurationId(iabConfigurationId.get())
    setDeviceConstraints(adState.adConfig().deviceConstraints())
    setAdRestrictions(adState.adConfig().adRestrictions().ids())
    setAdPriority(priority)
    // The placement id is fixed, while the timeout comes from the payload's maxCap.
    placementId = 1
    timeout = payloadData.maxCap
  }
}
