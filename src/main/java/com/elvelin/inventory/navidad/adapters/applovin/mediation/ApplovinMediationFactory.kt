/*
 * Creates AppLovin MAX mediation adapters for the TM service and can initialize the SDK before any
 * ad is requested. createAdapter rejects other factory kinds, then chooses a banner, interstitial,
 * rewarded-interstitial or rewarded adapter by ad type. Each adapter gets a new AdEventTracker and
 * the AppLovinPrivacyConfigurator object. initializeSdk parses the placement's SDK key, applies
 * privacy settings, and starts mediation through ApplovinMediationProxy with the same ConfigState
 * shape that the banner adapter builds.
 */
package com.elvelin.inventory.navidad.adapters.applovin.mediation

import android.content.Context
import androidx.annotation.Keep
import adformat.siriusLogger
import ad.adapter.AdAdapter
import ad.adapter.CreationContext
import ad.kind.AdService
import ads.events.AdEventTracker
import ads.mediation.AdType
import app.applovin.AppLovinPrivacyConfigurator
import app.ads2.AppService
import com.elvelin.inventory.navidad.adapters.applovin.placements.ApplovinPlacementData
import com.elvelin.inventory.navidad.o7.config.AdAdapterType
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import mediation.BaseAdapterFactory

@Keep
internal class ApplovinMediationFactory(
    private val appServices: AppService
) : BaseAdapterFactory() {
    
    /**
     * Only TM contexts produce adapters; createAdapter returns null for any other factory kind.
     */
    override val factoryImplementations = setOf(AdService.TM)
    override val adNetworkId = "applovin"

    override fun createAdapter(creationContext: CreationContext): AdAdapter? {
        if (creationContext.common.factoryKind !in factoryImplementations) return null

        // A new tracker is created for each adapter, so adapters do not share event state through
        // it.
        val eventListener = AdEventTracker(appServices)
        
        return when (creationContext.common.adUnit.adType) {
            // The cast relies on banner ad units arriving with a CreationContext.Banner; any other
            // context type throws ClassCastException here.
            AdType.BANNER -> ApplovinMediationBannerAdapter(
                creationContext as CreationContext.Banner,
                appServices,
                eventListener,
                applovinIbaConfigurator = AppLovinPrivacyConfigurator
            )
            
            AdType.INTERSTITIAL -> ApplovinMediationInterstitialAdapter(
                creationContext,
                appServices,
                eventListener,
                applovinIbaConfigurator = AppLovinPrivacyConfigurator
            )
            
            AdType.REWARDED -> {
                // Rewarded units are split by adapter type; any value other than
                // REWARDED_INTERSTITIAL gives the plain rewarded adapter.
                when (creationContext.common.adAdapterType) {
                    AdAdapterType.REWARDED_INTERSTITIAL -> ApplovinMediationRewardedInterstitialAdapter(
                        creationContext,
                        appServices,
                        eventListener,
                        applovinIbaConfigurator = AppLovinPrivacyConfigurator
                    )
                    
                    else -> ApplovinMediationRewardedAdapter(
                        creationContext,
                        appServices,
                        eventListener,
                        applovinIbaConfigurator = AppLovinPrivacyConfigurator
                    )
                }
            }

            else -> null
        }
    }

    override suspend fun initializeSdk(
        context: Context, adapterConfig: NavidAdConfig.AdAdapterConfig, adType: AdType
    ): Boolean {
        siriusLogger.info("SDK_INIT: AppLovinMediation initializeSdk() called for ${adapterConfig.sdkId}/${adapterConfig.factoryImplementation}")
        val placementData = ApplovinPlacementData.fromMap(adapterConfig.placement)
        
        // Apply privacy settings before any SDK initialization
        AppLovinPrivacyConfigurator.applyPrivacySettings(appServices)

        ApplovinMediationProxy.initializeMediation(SdkInitState.ConfigState(placementData.sdkKey, context,
            adapterConfig.isIba, adapterConfig.sdkId, appServices))

        // Returns true whenever initializeMediation returns without throwing; its result is not
        // checked here.
        return true
    }
}
