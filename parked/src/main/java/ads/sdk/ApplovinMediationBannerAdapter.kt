/*
 * Adapts an AppLovin MAX banner to the ad framework's banner lifecycle. onPrepareAd logs the
 * request score and applies privacy settings. It then launches a coroutine that waits for the
 * shared proxy, initializes it and loads the banner into adView. BannerAdListener2 receives SDK
 * callbacks through a weak reference. It copies revenue data into extraParameters and
 * requestContext, then forwards load, show, click and failure events to the base class. createView
 * hands out whatever adView holds at that moment, and cleanupAdapter2 destroys and clears it.
 */
package ads.sdk

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.annotation.UiThread
import ads.adapter.AdAdapter
import ads.adapter.AdapterContext
import ads.adapter.AdapterInitializer
import ads.banner.AdapterBanner
import ads.events.AdEventListener
import ads.format.SiriusLogs
import ads.settings.AdSettings
import ads.view.AdViewHandle
import app.service2.AppService
import applovin.adapter.ApplovinPrivacy
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdk
import com.elvelin.inventory.api.ads.AdSize
import com.elvelin.inventory.navidad.adapters.applovin.placements.ApplovinPlacementData
import com.elvelin.inventory.navidad.core.common.DecimalFormatUtils
import java.lang.ref.WeakReference
import kotlinx.coroutines.launch

/**
 * Banner ad adapter for Applovin SDK.
 */
class ApplovinMediationBannerAdapter(
    creationContext: AdapterContext.BannerContext,
    appServices: AppService,
    adAdapterCallbackDispatcher: AdEventListener,
    private val applovinIbaConfigurator: ApplovinPrivacy

) : AdapterBanner(creationContext, appServices, adAdapterCallbackDispatcher),
    AdapterInitializer {

    companion object

    /**
     * Read once at construction and used both for SDK setup and adSettings, whereas filterReason
     * asks the privacy service again on every access.
     */
    private val childDirected: Boolean = creationContext.common.isChildDirected()

    private var adView: MaxAdView? = null

    /**
     * Parsed on first use, which in practice is inside the coroutine launched by onPrepareAd.
     */
    private val placementData: ApplovinPlacementData by lazy {
        ApplovinPlacementData.from(
            creationContext.common.placementConfig()
        )
    }

    private val adSize: AdSize = creationContext.adSize

    /**
     * Filled by BannerAdListener2.onAdLoaded with the keys revenuePartner, revenue and
     * revenuePrecision, and exposed through getStringExtras.
     */
    private val extraParameters = mutableMapOf<String, String>()

    /**
     * Reads adView when each layout pass fires, so after cleanupAdapter2 nulls the view the
     * listener does nothing.
     */
    private val transparencyLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        adView?.let { clearBackgrounds(it) }
    }

    /**
     * Depth-first walk that makes the view and every descendant transparent, including children
     * added since the last pass.
     */
    private fun clearBackgrounds(view: View) {
        view.setBackgroundColor(Color.TRANSPARENT)

        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val child = view.getChildAt(i)
                clearBackgrounds(child)
            }
        }
    }

    /**
     * Returns without effect when no banner has been loaded yet.
     */
    private fun applyTransparency() {
        val adView = this@ApplovinMediationBannerAdapter.adView ?: return

        clearBackgrounds(adView)

        // Прибираємо фон при кожному layout-pass:
        adView.viewTreeObserver.removeOnGlobalLayoutListener(transparencyLayoutListener)
        // Removing before adding keeps a single registration even if display callbacks repeat.
        adView.viewTreeObserver.addOnGlobalLayoutListener(transparencyLayoutListener)
    }

    @UiThread
    override fun onPrepareAd(activity: Activity) {
        super.onPrepareAd(activity)
        setActive(true)
        // The factor defaults to 1.0 when absent, so a score of 2.0 with no factor stays 2.0; a
        // missing score makes the whole value null.
        val dTmWinningBid = requestContext?.tmScore()?.times(requestContext?.tmAdjustmentFactor() ?: 1.0)
        val dTmWinningBidFormatted =
            dTmWinningBid?.let { DecimalFormatUtils.formatFourDecimals(it) }
        SiriusLogs.logger.debug(
            "ApplovinMediation: Score for banner ad -  | TM Adjusted score: $dTmWinningBidFormatted | TM Adjustment factor: ${
                requestContext?.tmAdjustmentFactor()?.toString()
            } | TM Partner: ${requestContext?.tmPartner()} | TM Score: ${
                requestContext?.tmScore()?.let { DecimalFormatUtils.formatFourDecimals(it) }
            }"
        )
        // Runs synchronously on the calling thread, before the coroutine below initializes the
        // SDK.
        applovinIbaConfigurator.applyPrivacySettings(appServices)

        // Everything below runs later, so onPrepareAd returns before a banner exists and
        // createView yields null until adView is assigned.
        mainHandler.scope.launch {
            //wait for base initialization
            ApplovinMediationProxy.instance.initDeferred?.await()

            // When initDeferred is null the await above is skipped and initialization proceeds
            // immediately.
            ApplovinMediationProxy.instance.initialize(
                SdkSetup.Configured(
                    sdkKey = placementData.sdkKey,
                    activity = activity,
                    taggedForChildDirectedTreatment = childDirected,
                    nameLogs = nameLogs,
                    appServices = appServices
                )
            )

            // The listener gets only a weak reference, so the SDK holding it does not keep this
            // adapter alive; the trailing lambda also records ad info on the request context.
            adView = ApplovinMediationProxy.instance.loadBanner(
                activity = activity,
                requestContext = requestContext,
                placementData = placementData,
                bannerType = adSize,
                listener = BannerAdListener2(WeakReference(this@ApplovinMediationBannerAdapter))
            ) { ad ->
                requestContext?.setAdInfo(ApplovinMediationProxy.instance.toAdInfo(ad))
            }
        }
    }

    /**
     * Returns the loaded banner view and reports it as shown.
     */
    override fun createView(): View? {
        // The shown notification fires only when a view exists; a null return reports nothing.
        if (adView != null) {
            notifyAdShown()
        }
        return adView
    }

    override fun createLoader(activity: Activity): AdViewHandle {
        // Both adaptive sizes stretch to the parent, while the fixed standard size uses the normal
        // handle.
        return when (adSize) {
            is AdSize.AnchoredAdaptive -> AdViewHandle.FIT_PARENT
            is AdSize.InlineAdaptive -> AdViewHandle.FIT_PARENT
            AdSize.Standard -> AdViewHandle.NORMAL
        }
    }

    // region Implemented methods

    override fun initialize(context: Context) {
        AppLovinSdk.getInstance(context).settings.setVerboseLogging(true)
    }

    override
    val adSettings: AdSettings
        get() {
            // Advertises a single ad per request and reports the current adapter state at the
            // moment of access.
            return AdSettings.Builder()
                .verboseLogging(true)
                .consentState(ApplovinPrivacy.Companion.consentState)
                .childDirected(childDirected)
                .adapterState(adapterState.get())
                .nameLogs(nameLogs)
                .sdkConfig(adapterConfig().settings().sdk().value())
                .priority(priority)
                .adCount(1)
                .build()
        }

    override val filterReason: AdAdapter.FilterReason?
        get() = if (appServices.privacyService.childDirectedTreatment() == true) {
            AdAdapter.FilterReason.CHILD_DIRECTED
        } else {
            null
        }


    override fun cleanupAdapter2() {
        // Destroying and then nulling stops createView and the layout listener from touching a
        // dead view.
        adView?.destroy()
        adView = null
    }

    override fun getStringExtras(): Map<String, String> {
        return extraParameters
    }

    // endregion

    //region MaxAdViewAdListener
    class BannerAdListener2(
        private val adapterRef: WeakReference<ApplovinMediationBannerAdapter>
    ) : MaxAdViewAdListener {

        override fun onAdLoaded(ad: MaxAd) {
            val logMessage =
                "ApplovinMediation: Successfully loaded banner ad from ${ad.networkName} other data from this ad are following:  format - ${ad.format}  size - ${ad.size}  network placement - ${ad.networkPlacement}  placement - ${ad.placement}  creative id - ${ad.creativeId}  ad review creative id - ${ad.adReviewCreativeId}  revenue - ${
                    DecimalFormatUtils.formatSixDecimals(
                        ad.revenue
                    )
                }" +
                        "  revenue precision - ${ad.revenuePrecision}  display name - ${ad.dspName}" +
                        "display id - ${ad.dspId}"
            SiriusLogs.logger.debug(
                logMessage
            )
            adapterRef.get()?.apply {
                // Revenue is scaled by 1000, so 0.0025 becomes a floor of 2.5; zero or negative
                // revenue sets the floor to null.
                setFloorPrice(ad.revenue.takeIf { it > 0.0 }?.times(1_000))
                extraParameters["revenuePartner"] = ad.networkName
                extraParameters["revenue"] =
                    DecimalFormatUtils.formatSixDecimals(ad.revenue)
                extraParameters["revenuePrecision"] = ad.revenuePrecision
                requestContext?.setRevenuePartner(ad.networkName)
                requestContext?.setRevenuePrecision(ad.revenuePrecision)
                // The request context gets ten decimal places, while the extras above hold six.
                requestContext?.setRevenue(DecimalFormatUtils.formatTenDecimals(ad.revenue))
                requestContext?.setCreativeId(ad.creativeId)
                requestContext?.setAdInfo(ApplovinMediationProxy.instance.toAdInfo(ad))
                // Called last so that anything reacting to the load event already sees revenue,
                // creative id and ad info.
                notifyAdLoaded()
            }
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            SiriusLogs.logger.debug(
                "ApplovinMediation: Ad load for banner failed with ${error.message}. Other data being:  error code - ${error.code}  mediated network error code - ${error.mediatedNetworkErrorCode}  mediated network error message - ${error.mediatedNetworkErrorMessage}"
            )
            // Does nothing if the adapter has already been collected.
            adapterRef.get()?.notifyAdLoadFailed(
                ErrorMapper.toLoadError(error.code, error.message)
            )
        }

        override fun onAdDisplayed(ad: MaxAd) {
            adapterRef.get()?.let { adapter ->
                if (ad.networkName?.contains("YSO", ignoreCase = true) == true) {
                    adapter.applyTransparency()
                }
                // Reported for every displayed ad, separately from the notifyAdShown call made in
                // createView.
                adapter.notifyAdShownCallback()
            }
        }

        override fun onAdHidden(ad: MaxAd) {

        }

        override fun onAdClicked(ad: MaxAd) {
            adapterRef.get()?.notifyAdClicked()
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            SiriusLogs.logger.debug("ApplovinMediation: Ad show for banner failed with ${error.message}")
            // The SDK code is mapped through ErrorMapper before it reaches the base class.
            adapterRef.get()
                ?.notifyAdShowFailed(ErrorMapper.toShowError(error.code, error.message))
        }

        override fun onAdExpanded(ad: MaxAd) {

        }

        override fun onAdCollapsed(ad: MaxAd) {
        }
    }

    //endregion
}
