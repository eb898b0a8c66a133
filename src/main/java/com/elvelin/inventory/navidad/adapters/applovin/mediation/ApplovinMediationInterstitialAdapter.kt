/*
 * Loads and shows an AppLovin MAX interstitial through ApplovinMediationProxy and passes the SDK's
 * load, show, click and dismiss events back to the base adapter. onPrepareAd applies privacy
 * settings, then, on the main-thread scope, initializes mediation, creates the ad with a listener
 * and stores it. showInActivity shows the ad only once the proxy reports it ready. The nested
 * AdEventListener turns SDK callbacks into adapter calls and copies the loaded ad's revenue
 * details into extraData and the request context. cleanupAdapter destroys whatever ad was stored.
 */
package com.elvelin.inventory.navidad.adapters.applovin.mediation

import android.app.Activity

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.elvelin.inventory.navidad.adapters.applovin.placements.ApplovinPlacementData
import com.elvelin.inventory.navidad.core.common.NumberFormatter

import ad.adapter.AdAdapter.AdapterFilterReason
import ad.adapter.CreationContext

import ads.adapter2.AdAdapter as BaseAdAdapter

import ads.errors.AdShowError
import ads.errors.AdShowErrorReason

import adapter.filter.adapterFilterContext

import adformat.siriusLogger as logger

import app.ads2.AppService
import app.applovin.AppLovinPrivacyConfigurator

import ads.events.AdEventListener as AdAdapterCallbackDispatcher

import ad.error.ErrorMapper

import java.lang.ref.WeakReference

import kotlinx.coroutines.launch

internal class ApplovinMediationInterstitialAdapter: BaseAdAdapter {
    /**
     * Stays null until the coroutine launched in onPrepareAd has created the ad, so showInActivity
     * and cleanupAdapter may see null before then.
     */
    private var interstitialAd: MaxInterstitialAd? = null
    private val childDirected: Boolean
    private val placementData: ApplovinPlacementData
    private val applovinIbaConfigurator: AppLovinPrivacyConfigurator
    /**
     * Filled by AdEventListener.onAdLoaded and returned as is through extras; each load overwrites
     * the same keys.
     */
    private val extraData = mutableMapOf<String, String>()

    constructor(creationContext: CreationContext, appServices: AppService, adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher, applovinIbaConfigurator: AppLovinPrivacyConfigurator): super(creationContext, appServices, adAdapterCallbackDispatcher) {
        this.applovinIbaConfigurator = applovinIbaConfigurator
        // The same flag goes to SDK initialization and to setIbaAdapter in adapterInfo.
        childDirected = creationContext.common.isIba
        placementData = ApplovinPlacementData.fromMap(creationContext.common.placements)
    }
    override fun onPrepareAd(activity: Activity) {
        showing = true
        // The adjusted score is derivedScore times tailMediationAdjustmentFactor, with a factor of
        // 1.0 when none is set; for example 0.5 with factor 0.8 logs 0.4000, and a null
        // derivedScore logs "null".
        logger.debug("ApplovinMediation: Score for interstitial ad -  | TM Adjusted score: " + requestContext?.derivedScore?.let { NumberFormatter.formatToFourDecimals(it * (requestContext?.tailMediationAdjustmentFactor ?: 1.0)) } + " | TM Adjustment factor: " + requestContext?.tailMediationAdjustmentFactor + " | TM Partner: " + requestContext?.tailMediationPartner + " | TM Score: " + requestContext?.derivedScore?.let {
            NumberFormatter.formatToFourDecimals(it)
        })

        // Runs before the coroutine is launched, so the privacy settings are in place before
        // initializeMediation is called.
        applovinIbaConfigurator.applyPrivacySettings(appServices)

        // Initialization and ad creation happen inside this coroutine, so onPrepareAd returns
        // before interstitialAd is set.
        mainThreadDispatcher.scope.launch {
            val config = SdkInitState.ConfigState(placementData.sdkKey, activity.applicationContext, childDirected, partnerName, appServices = appServices)
            ApplovinMediationProxy.initializeMediation(
                data = config
            )
            // The listener holds the adapter weakly so a pending ad does not keep it alive
            val ad = ApplovinMediationProxy.createInterstitial(activity, requestContext, placementData,  AdEventListener(WeakReference(this@ApplovinMediationInterstitialAdapter)))
            // Every revenue event replaces the request context's revenue data with the converted
            // ad info.
            ad.setRevenueListener { revenueAd ->
                requestContext?.setRevenueData(ApplovinMediationProxy.toAdInfo(revenueAd))
            }
            interstitialAd = ad
        }
    }

    override fun showInActivity(activity: Activity) {
        // Comparing with true makes a null result count as not ready.
        if(ApplovinMediationProxy.isInterstitialReady(interstitialAd) == true) {
            // The shown event fires before the show call; the actual display is reported later
            // through onAdDisplayed.
            invokeAdShown()
            ApplovinMediationProxy.showInterstitial(interstitialAd)
        } else {
            invokeAdShowFailed(AdShowError(AdShowErrorReason.AD_NOT_READY, "Applovin mediation ad not ready"))
        }
    }

    /**
     * This is a getter, so the filter context is rebuilt on every read.
     */
    override val adapterInfo get() = adapterFilterContext {
            setStaticIntegration(true)
            setAdapterIbaStatus(AppLovinPrivacyConfigurator.ibaState)
            setIbaAdapter(childDirected)
            setProviderNetwork(partnerName)
            setAdUnit(dataCollector.common.adUnit.unitId)
            setStorageCount(priority)
            setStorageCap(1)
    }

    override fun getFilterReason(): AdapterFilterReason? {
        // Comparing with true means a null childDirected value does not filter this adapter out.
        return if(appServices.privacyService.childDirected == true) {
            AdapterFilterReason.CHILD_DIRECTED
        } else {
            null
        }
    }

    /**
     * Does nothing if onPrepareAd never got as far as storing an ad.
     */
    override fun cleanupAdapter() {
        interstitialAd?.destroy()
    }

    override val extras: Map<String, String> get() = extraData

    /**
     * Once the weak reference has been cleared, every callback below leaves the adapter untouched.
     */
    internal class AdEventListener(private val adapter: WeakReference<ApplovinMediationInterstitialAdapter>): MaxAdListener {
        override fun onAdLoaded(ad: MaxAd) {
            logger.debug("ApplovinMediation: Successfully loaded interstitial ad from ${ad.networkName} other data from this ad are following:  format - ${ad.format}  size - ${ad.size}  network placement - ${ad.networkPlacement}  placement - ${ad.placement}  creative id - ${ad.creativeId}  ad review creative id - ${ad.adReviewCreativeId}  revenue - ${NumberFormatter.toPlainDecimalString(ad.revenue)}  revenue precision - ${ad.revenuePrecision}  display name - ${ad.dspName}display id - ${ad.dspId}")
            adapter.get()?.apply {
                // Revenue is scaled by 1000; for example 0.0025 gives a score of 2.5, while zero
                // or negative revenue sets a null score.
                setScore(if (ad.revenue > 0.0) ad.revenue * 1000 else null)
                extraData["revenuePartner"] = ad.networkName
                extraData["revenue"] = NumberFormatter.toPlainDecimalString(ad.revenue)
                extraData["revenuePrecision"] = ad.revenuePrecision.toString()
                requestContext?.tailMediationPartner = ad.networkName
                requestContext?.adapterName = ad.revenuePrecision
                requestContext?.adapterId = NumberFormatter.formatToTenDecimals(ad.revenue)
                requestContext?.revenuePartnerName = ad.creativeId
                requestContext?.setRevenueData(ApplovinMediationProxy.toAdInfo(ad))
                invokeAdLoaded()
            }
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            logger.debug("ApplovinMediation: Ad load for interstitial failed with ${error.message}. Other data being: " +
                    " error code - ${error.code}" +
                    "  mediated network error code - ${error.mediatedNetworkErrorCode}" +
                    "  mediated network error message - ${error.mediatedNetworkErrorMessage}")
            // The SDK's error code and message are mapped to an adapter result before being
            // reported as a load failure.
            adapter.get()?.invokeAdLoadFailed(
                ErrorMapper.mapToAdapterResult(error.code, error.message)
            )
        }

        override fun onAdDisplayed(ad: MaxAd) {
            adapter.get()?.invokeAdShownCallback()
        }

        override fun onAdClicked(ad: MaxAd) {
            adapter.get()?.invokeAdClicked()
        }

        override fun onAdHidden(ad: MaxAd) {
            // Each hide of the ad is reported as a dismissal, always with true.
            adapter.get()?.invokeAdDismissed(true)
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            logger.debug("ApplovinMediation: Ad show for interstitial failed with ${error.message}")
            // The display failure is reported with the SDK's code and message mapped through
            // ErrorMapper.
            adapter.get()?.invokeAdShowFailed(ErrorMapper.mapToLoadResult(error.code, error.message))
        }
    }
}
