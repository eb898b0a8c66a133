/*
 * Creates AppLovin ad adapters and starts the AppLovin SDK for the mediation layer. createAdapter
 * picks an adapter class from the ad unit's type. For rewarded units, it also checks the
 * configured adapter type to choose between the rewarded and rewarded-interstitial adapters. Every
 * adapter it makes receives the same app services, a new event tracker and the shared privacy
 * configurator. initializeSdk reads the SDK key from the placement map, applies privacy settings,
 * and then starts the SDK.
 */
package com.elvelin.inventory.navidad.adapters.applovin

import android.content.Context
import androidx.annotation.Keep
import app.applovin.ApplovinBannerAdapter
import app.applovin.ApplovinInit
import app.applovin.ApplovinInterstitialAdapter
import app.applovin.ApplovinRewardedAdapter
import app.applovin.ApplovinRewardedInterstitialAdapter
import app.applovin.AppLovinPrivacyConfigurator
import app.ads2.AppService
import ad.adapter.AdAdapter
import ad.adapter.CreationContext
import ad.kind.AdService
import ads.events.AdEventTracker
import ads.mediation.AdType
import adformat.siriusLogger
import com.elvelin.inventory.navidad.adapters.applovin.placements.ApplovinPlacementData
import com.elvelin.inventory.navidad.o7.config.AdAdapterType
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import mediation.BaseAdapterFactory

@Keep
class ApplovinAdAdapterFactory(private val appServices: AppService) : BaseAdapterFactory() {
    override val adNetworkId = "applovin"

    override val factoryImplementations = setOf(
        AdService.DEFAULT,
    )

    /**
     * Returns null for any ad type other than banner, interstitial or rewarded, so callers must
     * handle a missing adapter.
     */
    override fun createAdapter(creationContext: CreationContext): AdAdapter? {
        // A fresh tracker is created on every call, so adapters do not share tracking state.
        val eventTracker = AdEventTracker(appServices)
        return when (creationContext.common.adUnit.adType) {
            AdType.BANNER -> {
                // The cast throws ClassCastException if a banner-typed unit arrives with a
                // non-Banner creation context.
                ApplovinBannerAdapter(
                    creationContext as CreationContext.Banner,
                    appServices,
                    eventTracker,
                    AppLovinPrivacyConfigurator,
                )
            }

            AdType.INTERSTITIAL -> {
                ApplovinInterstitialAdapter(
                    creationContext,
                    appServices,
                    eventTracker,
                    AppLovinPrivacyConfigurator,
                )
            }

            AdType.REWARDED -> {
                // Both branches serve AdType.REWARDED, and only the adapter type from the config
                // decides between them.
                if (creationContext.common.adAdapterType == AdAdapterType.REWARDED_INTERSTITIAL) {
                    ApplovinRewardedInterstitialAdapter(
                        creationContext,
                        appServices,
                        eventTracker,
                        AppLovinPrivacyConfigurator,
                    )
                } else {
                    ApplovinRewardedAdapter(
                        creationContext,
                        appServices,
                        eventTracker,
                        AppLovinPrivacyConfigurator,
                    )
                }
            }

            else -> {
                null
            }
        }
    }

    override suspend fun initializeSdk(
        context: Context,
        adapterConfig: NavidAdConfig.AdAdapterConfig,
        adType: AdType,
    ): Boolean {
        siriusLogger.info("SDK_INIT: AppLovin initializeSdk() called for ${adapterConfig.sdkId}/${adapterConfig.factoryImplementation}")
        // The SDK key comes from the placement map, so a malformed placement fails here, before
        // any privacy settings or SDK calls.
        val sdkKey =
            ApplovinPlacementData.fromMap(adapterConfig.placement)
                .sdkKey
        // Privacy settings are applied before ApplovinInit.initialize, so they are in place when
        // the SDK starts.
        AppLovinPrivacyConfigurator.applyPrivacySettings(appServices)
        // The debug and test-ad flags come from the development mode service, so debug builds can
        // start the SDK with test ads.
        ApplovinInit.initialize(
            context,
            sdkKey,
            appServices.developmentModeService.isDebugMode,
            appServices.developmentModeService.isTestAds,
        ) {
            // SDK initialization completed callback
        }
        // Success is reported without waiting for the initialization callback.
        return true
    }
}
