/*
 * Builds an external ad adapter for a placement: an ad loader is looked up in the app's ad
 * provider service, that loader creates the SDK ad object, and the object is wrapped in the
 * adapter class matching the placement format. Rewarded-interstitial adapter types use a separate
 * lookup among rewarded loaders, while every other type looks the loader up by network id, format
 * and source type. A null result means no loader was found or the format has no adapter here.
 */
package ads.external

import androidx.annotation.RestrictTo
import com.elvelin.inventory.navidad.o7.config.AdAdapterType
import ads.adapter.AdAdapter
import ads.adapter.AdapterContext
import ads.events.AdEventDispatcher
import ads.factory.AdapterFactoryBase
import ads.format.SiriusLogs
import ads.placement.AdFormat
import ads.type.AdSourceType
import app.service2.AppService
import sdk.ads.AdLoader
import sdk.ads.BannerAd2
import sdk.ads.FullpageAd
import sdk.ads.FullscreenAd
import sdk.ads.SplashAd
import sdk.ads.ViewAd

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class ExternalAdapterFactory(
    private val appServices: AppService
) : AdapterFactoryBase() {

    private val factoryImplementations: Set<AdSourceType> = emptySet()
    private var adNetworkId: String? = null


    /**
     * Returns null when no loader matches or when the format falls outside the six handled below.
     */
    override fun createAdapter(creationContext: AdapterContext): AdAdapter? {
        val adType = creationContext.common.placement.format
        val proxy = when (creationContext.common.adapterType) {
            AdAdapterType.REWARDED_INTERSTITIAL -> createRwInterstitialProxyFactory(creationContext)
            else -> createProxyFactory(adType, creationContext)
        }
        if (proxy == null) return null

        // Readiness is read once from the loader at creation time and handed to the adapter as a
        // fixed flag.
        val isAdaptedSdkInitialized = proxy.first.isReady()
        // Each created adapter gets its own event dispatcher.
        val eventDispatcher = AdEventDispatcher(appServices)
        val provider = proxy.second

        // The loader must have created the SDK type that fits the format, otherwise the cast
        // throws ClassCastException.
        return when (adType) {
            AdFormat.INTERSTITIAL ->
                ExternalInterstitialAdapter(
                    creationContext,
                    appServices,
                    eventDispatcher,
                    isAdaptedSdkInitialized,
                    provider as FullpageAd
                )
            AdFormat.BANNER -> {
                // A banner placement must come with a BannerContext, or this cast throws.
                val bannerContext = creationContext as AdapterContext.BannerContext
                ExternalBannerAdapter(
                    bannerContext,
                    appServices,
                    eventDispatcher,
                    isAdaptedSdkInitialized,
                    provider as BannerAd2
                )
            }
            AdFormat.REWARDED ->
                ExternalRewardedAdapter(
                    creationContext,
                    appServices,
                    eventDispatcher,
                    isAdaptedSdkInitialized,
                    provider as FullpageAd
                )
            AdFormat.NATIVE ->
                ExternalNativeAdapter(
                    creationContext,
                    appServices,
                    eventDispatcher,
                    isAdaptedSdkInitialized,
                    provider as sdk.ads.NativeAd
                )
            AdFormat.MREC ->
                ExternalMrecAdapter(
                    creationContext,
                    appServices,
                    eventDispatcher,
                    isAdaptedSdkInitialized,
                    provider as ViewAd
                )
            AdFormat.SPLASH ->
                ExternalSplashAdapter(
                    creationContext,
                    appServices,
                    eventDispatcher,
                    isAdaptedSdkInitialized,
                    provider as SplashAd
                )
            else -> null
        }
    }

    /**
     * Pairs the loader with an ad it creates from the placement's adapter settings, SDK settings,
     * test-mode flag and RTB markup.
     */
    private fun createProxyFactory(
        adType: AdFormat,
        creationContext: AdapterContext
    ): Pair<AdLoader, FullscreenAd>? {

        val adLoader =
            appServices.adProviderService.getAdLoader(
                creationContext.common.adNetworkId,
                adType,
                creationContext.common.adSourceType
            )

        // A missing loader is only logged here, and the null still reaches the caller through the
        // safe call below.
        if (adLoader == null) {
            SiriusLogs.logger.error(
                "Proxy could not be created. retrieveExternalSdkFactories or proxy is null for AdType $adType"
            )
        }

        return adLoader?.let {
            Pair(
                it,
                adLoader.createAd(
                    creationContext.common.adapterSettings,
                    creationContext.common.sdkSettings,
                    creationContext.common.isTestMode,
                    creationContext.rtb.markup
                )
            )
        }
    }

    /**
     * Helper function to create proxy factory for REWARDED_INTERSTITIAL ad type.
     *
     * @return the matching loader with its created proxy, or null if proxy factory could not be created
     */
    private fun createRwInterstitialProxyFactory(
        creationContext: AdapterContext
    ): Pair<AdLoader, FullscreenAd>? {
        // Rewarded interstitials are sought among the loaders registered for the REWARDED format.
        val adType = AdFormat.REWARDED

        // A loader matches when getSdkVersion equals the systemName of REWARDED_INTERSTITIAL and
        // getAdapterVersion equals the network id; if several match, the first one wins.
        val adLoader = appServices.adProviderService.getAdLoaders(adType).firstOrNull {
            ( (it.getSdkVersion() == AdAdapterType.REWARDED_INTERSTITIAL.systemName) &&
                (it.getAdapterVersion() == creationContext.common.adNetworkId))
        }
        if (adLoader == null) {
            SiriusLogs.logger.error(
                "Proxy could not be created. retrieveExternalSdkFactories or proxy is null for AdType $adType"
            )
        }

        // Creates the ad with the same four arguments as createProxyFactory.
        return adLoader?.let {
            Pair(
                it,
                adLoader.createAd(
                    creationContext.common.adapterSettings,
                    creationContext.common.sdkSettings,
                    creationContext.common.isTestMode,
                    creationContext.rtb.markup
                )
            )
        }
    }

    /**
     * Nothing in this class assigns adNetworkId, so this returns null.
     */
    override fun getAdNetworkId(): String? = this.adNetworkId
    override fun getFactoryImplementations(): Set<AdSourceType> = this.factoryImplementations
    /**
     * Always false, so this factory never claims a network and source type through the matching
     * check.
     */
    override fun isMatchingFactory(adNetworkId: String, implementation: AdSourceType): Boolean = false

}
