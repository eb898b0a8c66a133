/*
 * Builds mediation adapters backed by external SDK factories. createAdapter finds a factory
 * through the app's ad provider service and has it create the SDK-side adapter. The lookup is by
 * sdk id, ad type and implementation id, or, for rewarded interstitials, by a name-and-version
 * match among the rewarded factories. That adapter is then wrapped in the External adapter class
 * for the unit's ad type, and eager SDK initialization is handed to ExternalAdapterCommons.
 */
package ad.external

import ad.adapter.AdAdapter
import ad.adapter.CreationContext
import ad.kind.AdService
import adapters.AdNetwork
import adapters.AppOpenAdapter
import adapters.BannerAdapter
import adapters.InterstitialAdapter
import adapters.NativeAdapter as MrecAdapter
import adapters.RewardedAdapter
import ads.events.AdEventTracker
import ads.mediation.AdType
import adformat.getSiriusLogger
import android.content.Context
import app.ads2.AppService
import com.elvelin.inventory.navidad.o7.config.AdAdapterType
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig.AdAdapterConfig
import mediation.BaseAdapterFactory

class NetworkAdapterFactory(
    private val appServices: AppService
) : BaseAdapterFactory() {

    override val adNetworkId: String? = null

    override val factoryImplementations: Set<AdService> = emptySet()

    /**
     * Creates a new Ad instance based on the [adType].
     */
    private fun createProxyFactory(
        adType: AdType,
        creationContext: CreationContext
    ): Pair<AdNetwork, adapters.AdAdapter>? {
        // Looks up by the network name, ad type and factory implementation id from the common
        // creation context. The found factory is returned together with the adapter it creates, so
        // the caller can also ask the network whether it is ready.
        val externalFactory = appServices.adProviderService.findAd(
            sdkId = creationContext.common.adNetworkName,
            adType = adType,
            implementationId = creationContext.common.factoryImplId
        )
        return externalFactory?.let {
            it to externalFactory.createAd(
                placements = creationContext.common.placements,
                payload = creationContext.common.payload,
                isIba = creationContext.common.isIba,
                serverUrl = creationContext.rtb.serverUrl
            )
        } ?: run {
            // A missing factory is logged and yields null, which createAdapter passes on as no
            // adapter.
            getSiriusLogger().debugMessage("Proxy could not be created. retrieveExternalSdkFactories or proxy is null for AdType $adType")
            null
        }
    }

    private fun createRwInterstitialProxyFactory(
        creationContext: CreationContext
    ): Pair<AdNetwork, adapters.AdAdapter>? {
        // Uses the same rule as initializeSdkFromConfig. Among REWARDED factories, the network
        // name must equal the rewarded-interstitial systemName and the version must equal the
        // configured network name; the first match wins.
        val externalFactory = appServices.adProviderService.getAdsByType(AdType.REWARDED)
            .firstOrNull { factory ->
                factory.getNetworkName() == AdAdapterType.REWARDED_INTERSTITIAL.systemName &&
                factory.getVersion() == creationContext.common.adNetworkName
            }
        return externalFactory?.let {
            it to externalFactory.createAd(
                placements = creationContext.common.placements,
                payload = creationContext.common.payload,
                isIba = creationContext.common.isIba,
                serverUrl = creationContext.rtb.serverUrl
            )
        } ?: run {
            getSiriusLogger().debugMessage("Proxy could not be created. retrieveExternalSdkFactories or proxy is null for AdType ${AdType.REWARDED}")
            null
        }
    }

    override fun createAdapter(creationContext: CreationContext): AdAdapter? {
        val adType = creationContext.common.adUnit.adType
        // The lookup path follows adAdapterType, but the wrapper below follows the ad unit's
        // adType, so a rewarded-interstitial config is wrapped by whatever adType its unit
        // declares.
        val proxyFactory = when (creationContext.common.adAdapterType) {
            AdAdapterType.REWARDED_INTERSTITIAL -> {
                createRwInterstitialProxyFactory(creationContext)
            }
            else -> {
                createProxyFactory(adType, creationContext)
            }
        } ?: return null
        val network = proxyFactory.first
        val adapter = proxyFactory.second
        // Readiness is sampled once here and handed to the wrapper as a fixed value.
        val isAdReady = network.isReady()
        // Each created adapter gets its own AdEventTracker.
        val eventTracker = AdEventTracker(appServices)
        // Each cast assumes the factory returned the adapter interface listed for that ad type;
        // any other type throws ClassCastException here rather than returning null. The banner
        // branch also requires a CreationContext.Banner.
        return when (adType) {
            AdType.INTERSTITIAL -> ExternalInterstitialAdapter(
                creationContext,
                appServices,
                eventTracker,
                isAdReady,
                adapter as InterstitialAdapter
            )

            AdType.BANNER -> ExternalBannerAdapter(
                creationContext as CreationContext.Banner,
                appServices,
                eventTracker,
                isAdReady,
                adapter as BannerAdapter
            )

            AdType.REWARDED -> ExternalRewardedAdapter(
                creationContext,
                appServices,
                eventTracker,
                isAdReady,
                adapter as InterstitialAdapter
            )

            AdType.NATIVE -> ExternalNativeAdapter(
                creationContext,
                appServices,
                eventTracker,
                isAdReady,
                adapter as RewardedAdapter
            )

            AdType.MREC -> ExternalMrecAdapter(
                creationContext,
                appServices,
                eventTracker,
                isAdReady,
                adapter as MrecAdapter
            )

            // Both splash kinds share one wrapper around an AppOpenAdapter; any ad type not listed
            // yields null.
            AdType.SPLASH, AdType.HOT_SPLASH -> ExternalSplashAdapter(
                creationContext,
                appServices,
                eventTracker,
                isAdReady,
                adapter as AppOpenAdapter
            )

            else -> null
        }
    }

    override suspend fun initializeSdk(
        context: Context,
        adapterConfig: AdAdapterConfig,
        adType: AdType,
    ): Boolean {
        // Passes on the Boolean from initializeSdkFromConfig, which is false only when no factory
        // matches the config.
        return ExternalAdapterCommons.initializeSdkFromConfig(appServices, context, adapterConfig, adType)
    }

    override fun isMatchingFactory(
        adNetworkId: String,
        implementation: AdService
    ): Boolean {
        return false
    }
}
