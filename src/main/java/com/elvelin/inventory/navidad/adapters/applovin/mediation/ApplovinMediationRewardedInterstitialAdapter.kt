/*
 * Wraps an AppLovin MAX interstitial as a rewarded interstitial behind the AdAdapter contract.
 * onPrepareAd applies privacy settings and then, on the main-thread scope, initializes mediation
 * and creates the interstitial with a weakly held listener. That listener copies revenue data into
 * the score, extras and request context, then reports load, show, click and dismiss events back
 * through the adapter. showInActivity relies on the interstitial created there. Each dismissal
 * starts a new load, and cleanupAdapter destroys the current ad.
 */
package com.elvelin.inventory.navidad.adapters.applovin.mediation

import ads.adapter2.AdAdapter
import ad.adapter.AdAdapter.AdapterFilterReason
import ad.adapter.CreationContext
import android.app.Activity
import ads.events.AdEventListener
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.elvelin.inventory.navidad.adapters.applovin.placements.ApplovinPlacementData
import com.elvelin.inventory.navidad.core.common.NumberFormatter
import ads.errors.AdShowError
import ads.errors.AdShowErrorReason
import adapter.filter.AdapterFilterContext
import adapter.filter.adapterFilterContext
import java.lang.ref.WeakReference
import kotlinx.coroutines.launch
import adformat.siriusLogger as logger
import ad.error.ErrorMapper
import app.applovin.AppLovinPrivacyConfigurator
import app.ads2.AppService

class ApplovinMediationRewardedInterstitialAdapter(
    creationContext: CreationContext,
    appServices: AppService,
    adAdapterCallbackDispatcher: AdEventListener,
    private val applovinIbaConfigurator: AppLovinPrivacyConfigurator
) :
    AdAdapter(
        creationContext,
        appServices,
        adAdapterCallbackDispatcher
    ) {
    /**
     * Taken from common.isIba; it is passed to SDK initialization as its child-directed value and
     * reported through setIbaAdapter.
     */
    private val childDirected = creationContext.common.isIba

    /**
     * Parsed once at construction from the common placements map; it supplies the sdkKey for
     * initialization and is passed to interstitial creation.
     */
    private val placementData = ApplovinPlacementData.fromMap(creationContext.common.placements)
    /**
     * Filled on each successful load under fixed keys, so a later load overwrites the earlier
     * values.
     */
    override val extras = mutableMapOf<String, String>()

    /**
     * Stays null until the coroutine launched in onPrepareAd has created the interstitial.
     */
    private var ad: MaxInterstitialAd? = null

    override fun onPrepareAd(activity: Activity) {
        showing = true
        // Logs the adjusted score as derivedScore times the adjustment factor, with the factor
        // defaulting to 1.0. For example, a score of 2.5 with factor 0.8 logs about 2.0. A null
        // derivedScore logs null.
        logger.debug(
            "ApplovinMediation: Score for rewarded interstitial ad -  | TM Adjusted score: ${
                requestContext?.derivedScore?.times(
                    requestContext?.tailMediationAdjustmentFactor ?: 1.0
                )?.let { NumberFormatter.formatToFourDecimals(it) }
            } | TM Adjustment factor: ${requestContext?.tailMediationAdjustmentFactor} | TM Partner: ${requestContext?.tailMediationPartner} | TM Score: ${
                requestContext?.derivedScore?.let { NumberFormatter.formatToFourDecimals(it) }
            }"
        )
        // Runs before the coroutine starts, so initialization on the line with initializeMediation
        // sees the applied privacy state.
        applovinIbaConfigurator.applyPrivacySettings(appServices)
        val adapterScope = mainThreadDispatcher.scope
        // Creation happens asynchronously, so onPrepareAd returns before ad is assigned.
        adapterScope.launch {
            val applovinSdkInit =
                SdkInitState.ConfigState(
                    placementData.sdkKey,
                    activity.applicationContext,
                    childDirected,
                    partnerName,
                    appServices
                )
            ApplovinMediationProxy.initializeMediation(applovinSdkInit)
            // The revenue listener reads requestContext when it fires, not when it is registered.
            ad =
                ApplovinMediationProxy.createInterstitial(activity, requestContext, placementData, WeakAdListener(WeakReference(this@ApplovinMediationRewardedInterstitialAdapter))).apply {
                    setRevenueListener { ad ->
                        requestContext?.apply { setRevenueData(ApplovinMediationProxy.toAdInfo(ad)) }
                    }
                }
        }
    }

    override fun showInActivity(activity: Activity) {
        // Comparing with true treats a null answer the same as not ready.
        if (ApplovinMediationProxy.isInterstitialReady(ad) == true) {
            // The shown event fires before the SDK is asked to display; the SDK's own confirmation
            // arrives later in onAdDisplayed.
            invokeAdShown()
            ApplovinMediationProxy.showInterstitial(ad)
        } else {
            invokeAdShowFailed(
                AdShowError(
                    AdShowErrorReason.AD_NOT_READY,
                    "Applovin mediation ad not ready"
                )
            )
        }
    }

    override fun getFilterReason(): AdapterFilterReason? {
        return when {
            // Filters only when the privacy service reports exactly true; false or null lets the
            // adapter through.
            appServices.privacyService.childDirected == true -> {
                AdapterFilterReason.CHILD_DIRECTED
            }

            else -> null
        }
    }

    override fun cleanupAdapter() {
        // Has no effect while ad is still null.
        ad?.destroy()
    }

    // Holds the adapter weakly so that pending ad callbacks do not keep it alive.
    class WeakAdListener(private val adapter: WeakReference<ApplovinMediationRewardedInterstitialAdapter>) :
        MaxAdListener {

        override fun onAdLoaded(ad: MaxAd) {
            logger.debug(
                "ApplovinMediation: Successfully loaded rewarded interstitial ad from ${ad.networkName} " +
                        "other data from this ad are following:  " +
                        "format - ${ad.format}  size - ${ad.size}  " +
                        "network placement - ${ad.networkPlacement}  " +
                        "placement - ${ad.placement}  " +
                        "creative id - ${ad.creativeId}  " +
                        "ad review creative id - ${ad.adReviewCreativeId}  " +
                        "revenue - ${NumberFormatter.toPlainDecimalString(ad.revenue)}  " +
                        "revenue precision - ${ad.revenuePrecision}  " +
                        "display name - ${ad.dspName}  " +
                        "display id - ${ad.dspId}"
            )
            // If the adapter has already been collected, the load result is dropped silently.
            adapter.get()?.apply {
                // The score is revenue times 1000, and only for positive revenue. For example,
                // revenue 0.0025 gives a score of 2.5, while zero revenue passes null.
                setScore(ad.revenue.takeIf { it > 0.0 }?.times(1000))
                extras.put("revenuePartner", ad.networkName)
                extras.put("revenue", NumberFormatter.toPlainDecimalString(ad.revenue))
                extras.put("revenuePrecision", ad.revenuePrecision.toString())
                requestContext?.apply { tailMediationPartner = ad.networkName }
                // These context fields receive the revenue precision, the revenue formatted to ten
                // decimals and the creative id, exactly as the code assigns them.
                requestContext?.apply { adapterName = ad.revenuePrecision }
                requestContext?.apply { adapterId = NumberFormatter.formatToTenDecimals(ad.revenue) }
                requestContext?.apply { revenuePartnerName = ad.creativeId }
                requestContext?.apply { setRevenueData(ApplovinMediationProxy.toAdInfo(ad)) }
                // Called last, so the extras and context are already filled in when load listeners
                // run.
                invokeAdLoaded()
            }
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            logger.debug(
                "ApplovinMediation: Ad load for rewarded interstitial failed with ${error.message}. Other data being: " +
                        " error code - ${error.code}" +
                        "  mediated network error code - ${error.mediatedNetworkErrorCode}" +
                        "  mediated network error message - ${error.mediatedNetworkErrorMessage}"
            )
            adapter.get()?.apply {
                // Converts the MAX error code and message into the adapter's load result.
                invokeAdLoadFailed(
                    ErrorMapper.mapToAdapterResult(
                        error.code,
                        error.message
                    )
                )
            }
        }

        override fun onAdDisplayed(ad: MaxAd) {
            adapter.get()?.apply { invokeAdShownCallback() }
        }

        override fun onAdHidden(ad: MaxAd) {
            adapter.get()?.apply {
                // Starts the next load before the dismissal is reported, so a replacement ad is
                // already being fetched.
                startLoad()
                invokeAdDismissed(true)
            }
        }

        override fun onAdClicked(ad: MaxAd) {
            adapter.get()?.apply { invokeAdClicked() }
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            logger.debug("ApplovinMediation: Ad show for rewarded interstitial failed with ${error.message}")
            adapter.get()?.apply {
                // Converts the display failure into a show error through mapToLoadResult, using
                // the MAX code and message.
                invokeAdShowFailed(
                    ErrorMapper.mapToLoadResult(
                        error.code,
                        error.message
                    )
                )
            }
        }
    }

    /**
     * The getter builds a fresh context on every read. The storage count comes from priority and
     * the storage cap is fixed at 1.
     */
    override val adapterInfo: AdapterFilterContext
        get() = adapterFilterContext {
            setStaticIntegration(true)
            setAdapterIbaStatus(AppLovinPrivacyConfigurator.ibaState)
            setIbaAdapter(childDirected)
            setProviderNetwork(this@ApplovinMediationRewardedInterstitialAdapter.dataCollector.common.adNetworkName)
            setAdUnit(this@ApplovinMediationRewardedInterstitialAdapter.dataCollector.common.adUnit.unitId)
            setStorageCount(this@ApplovinMediationRewardedInterstitialAdapter.priority)
            setStorageCap(1)
        }
}
