/*
 * Adapts an AppLovin MAX interstitial to the BaseAdAdapter lifecycle. onPrepareAd applies privacy
 * settings, waits for SDK initialization and then loads the interstitial through
 * ApplovinMediationProxy. WeakAdListener receives the load, display, click, hide and failure
 * events. It copies revenue and creative data into requestContext and revenueInfo, then forwards
 * each event to the adapter's notify methods. showInActivity shows only when the proxy reports the
 * stored ad ready, and cleanupAdapter2 destroys it.
 */
package ads.sdk

import android.app.Activity
import app.adapter.BaseAdAdapter
import app.service2.AppService
import ads.adapter.AdAdapter
import ads.adapter.AdapterContext
import ads.error.AdAdapterShowError
import ads.error.AdShowError
import ads.events.AdEventListener
import ads.filter.AdSettings
import ads.filter.AdapterFilters2
import ads.format.AdLogs
import applovin.adapter.ApplovinPrivacy
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.elvelin.inventory.navidad.adapters.applovin.placements.ApplovinPlacementData
import com.elvelin.inventory.navidad.core.common.DecimalFormatUtils
import java.lang.ref.WeakReference
import kotlinx.coroutines.launch

public class RewardedInterstitialAdapter(
    creationContext: AdapterContext,
    appServices: AppService,
    adAdapterCallbackDispatcher: AdEventListener,
    applovinIbaConfigurator: ApplovinPrivacy,
) : BaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher) {
    /**
     * Assigned only as the last step of the prepare coroutine, so it is still null while
     * initialization and loading are pending.
     */
    private var rewardedAd: MaxInterstitialAd? = null
    private val configurator = applovinIbaConfigurator
    private val childDirected = creationContext.common.childDirected

    private val placementData = ApplovinPlacementData.from(creationContext.common.placement)
    /**
     * Written by WeakAdListener.onAdLoaded and handed out by getStringExtras; each new load
     * overwrites the same three keys.
     */
    private val revenueInfo = mutableMapOf<String, String>()

    override fun onPrepareAd(activity: Activity) {
        active = true

        // Example: price 2.0 with adjustmentFactor 0.5 formats 1.0 to four decimals. A missing
        // factor counts as 1.0, and a null price leaves scoreStr null.
        val scoreStr = requestContext?.price?.let {
            val adjustmentFactor = requestContext?.adjustmentFactor ?: 1.0
            DecimalFormatUtils.formatFourDecimals(it * adjustmentFactor)
        }

        AdLogs.logger.debug("ApplovinMediation: Score for rewarded interstitial ad - " +
                " | TM Adjusted score: ${scoreStr}" +
                " | TM Adjustment factor: ${requestContext?.adjustmentFactor}" +
                " | TM Partner: ${requestContext?.partner}" +
                " | TM Score: ${requestContext?.price?.let { DecimalFormatUtils.formatFourDecimals(it) }}")



        // Runs synchronously before the coroutine starts, so privacy settings are in place before
        // initialize and loadInterstitial run.
        configurator.applyPrivacySettings(appServices)

        mainHandler.scope.launch {
            // Ensure Applovin SDK Initialization completion
            ApplovinMediationProxy.initDeferred?.await()

            val sdkSetup = SdkSetup.Configured(
                sdkKey = placementData.sdkKey,
                context = activity,
                childDirected = childDirected,
                networkName = networkName,
                appServices = appServices,
            )

            ApplovinMediationProxy.initialize(sdkSetup)

            // The listener wraps a WeakReference, so the SDK's listener does not keep this adapter
            // reachable; once the adapter is collected, every callback becomes a no-op.
            val maxInterstitial = ApplovinMediationProxy.loadInterstitial(
                activity,
                requestContext,
                placementData,
                WeakAdListener(WeakReference(this@RewardedInterstitialAdapter)),
            )
            // Later revenue events replace the adInfo that onAdLoaded stored on requestContext.
            maxInterstitial.setRevenueListener { ad ->
                requestContext?.adInfo = ApplovinMediationProxy.toAdInfo(ad)
            }

            rewardedAd = maxInterstitial
        }
    }

    override fun showInActivity(activity: Activity) {
        // Comparing with true treats a null answer from the proxy as not ready.
        if (ApplovinMediationProxy.isInterstitialReady(rewardedAd) == true) {
            // The shown notification goes out before the show call; the SDK's own display
            // confirmation arrives separately through onAdDisplayed.
            notifyAdShown()
            ApplovinMediationProxy.showInterstitial(rewardedAd)
        } else {
            notifyAdShowFailed(
                AdShowError(
                    AdAdapterShowError.AD_NOT_READY,
                    "Applovin mediation ad not ready"
                )
            )
        }
    }

    /**
     * Reads child-directed status from the app-wide privacy service rather than from the
     * childDirected value captured at construction.
     */
    override fun getFilterReason(): AdAdapter.FilterReason? =
        if (appServices.privacyService.isChildDirected == true) AdAdapter.FilterReason.CHILD_DIRECTED
        else null

    override fun cleanupAdapter2() {
        rewardedAd?.destroy()
    }

    override val adSettings: AdSettings
        get() = AdapterFilters2.create {
            enabled = true
            consentState = ApplovinPrivacy.getConsentState()
            childDirected = this@RewardedInterstitialAdapter.childDirected
            networkId = state.settings.networkId
            // Throws a NullPointerException whenever adSettings is read while the ad unit has no
            // id.
            adUnitId = state.settings.adUnit.id!!
            priority = this@RewardedInterstitialAdapter.priority
            mode = 1
        }


    class WeakAdListener(private val adapterRef: java.lang.ref.WeakReference<RewardedInterstitialAdapter>) :
        MaxAdListener {
        override fun onAdLoaded(ad: MaxAd) {
            AdLogs.logger.debug("ApplovinMediation: Successfully loaded rewarded interstitial ad from ${ad.networkName}" +
                " other data from this ad are following: " +
                " format - ${ad.format}" +
                "  size - ${ad.size}" +
                "  network placement - ${ad.networkPlacement}" +
                "  placement - ${ad.placement}" +
                "  creative id - ${ad.creativeId}" +
                "  ad review creative id - ${ad.adReviewCreativeId}" +
                "  revenue - ${DecimalFormatUtils.formatSixDecimals(ad.revenue)}" +
                "  revenue precision - ${ad.revenuePrecision}" +
                "  display name - ${ad.dspName}" +
                "  display id - ${ad.dspId}")

            adapterRef.get()?.apply {
                // The revenue is scaled by 1000, so 0.0025 becomes a floor of 2.5. Zero or
                // negative revenue sets the floor to null.
                floorPrice = if (ad.revenue > 0) ad.revenue * 1000 else null

                // Revenue from Applovin SDK with microdollar precision and precision quality
                revenueInfo["revenuePartner"] = ad.networkName
                revenueInfo["revenue"] = DecimalFormatUtils.formatSixDecimals(ad.revenue)
                revenueInfo["revenuePrecision"] = ad.revenuePrecision.toString()

                requestContext?.revenuePartner = ad.networkName
                requestContext?.revenuePrecision = ad.revenuePrecision
                requestContext?.formattedRevenue = DecimalFormatUtils.formatTenDecimals(ad.revenue)
                requestContext?.creativeId = ad.creativeId
                requestContext?.adInfo = ApplovinMediationProxy.toAdInfo(ad)

                // Called only after floorPrice, revenueInfo and requestContext are filled, so
                // anything reacting to the load already sees those values.
                notifyAdLoaded()
            }
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            AdLogs.logger.debug("ApplovinMediation: Ad load for rewarded interstitial failed with ${error.message}. Other data being: " +
                " error code - ${error.code}" +
                "  mediated network error code - ${error.mediatedNetworkErrorCode}" +
                "  mediated network error message - ${error.mediatedNetworkErrorMessage}")


            // ErrorMapper turns the MAX code and message into the adapter's load-error type;
            // nothing is reported if the adapter is gone.
            adapterRef.get()
                ?.notifyAdLoadFailed(ErrorMapper.toLoadError(error.code, error.message))
        }

        override fun onAdDisplayed(ad: MaxAd) {
            adapterRef.get()?.notifyAdShownCallback()
        }

        override fun onAdClicked(ad: MaxAd) {
            adapterRef.get()?.notifyAdClicked()
        }

        override fun onAdHidden(ad: MaxAd) {
            // This callback is invoked when ad is no longer visible

            adapterRef.get()?.dismissLater()
            // dismissLater runs before the dismissal notice. wasClicked is always passed as true,
            // whether or not onAdClicked fired.
            adapterRef.get()?.notifyAdDismissed(wasClicked = true)
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            AdLogs.logger.debug("ApplovinMediation: Ad show for rewarded interstitial failed with ${error.message}")
            // Display failures after the show call reach the same notifyAdShowFailed path as the
            // not-ready case in showInActivity.
            adapterRef.get()
                ?.notifyAdShowFailed(ErrorMapper.toShowError(error.code, error.message))
        }
    }

    /**
     * Returns the live map instance, so a later load changes what an earlier caller holds.
     */
    override fun getStringExtras(): Map<String, String> {
        return revenueInfo
    }
}
