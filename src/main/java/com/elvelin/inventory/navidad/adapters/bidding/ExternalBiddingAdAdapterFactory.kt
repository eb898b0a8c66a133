/*
 * Builds header-bidding ad adapters that wrap an ad network's proxy for banner, interstitial and
 * rewarded units. createAdapter rejects a CreationContext unless its factoryKind is in
 * factoryImplementations. It then resolves an AdNetwork from appServices.adProviderService and
 * asks that network for a proxy. It wraps the proxy in the adapter class for the ad unit's type,
 * together with an AdEventTracker and impression tracking that sends to the context's RTB server
 * URL. isMatchingFactory accepts a network id only for a listed implementation and a fixed set of
 * SDK ids, and initializeSdk hands SDK start-up to ExternalAdapterCommons.
 */
package com.elvelin.inventory.navidad.adapters.bidding

import ad.adapter.AdAdapter
import ad.adapter.CreationContext
import adapters.AdNetwork
import adapters.AdAdapter as AdProviderProxy
import adapters.BannerAdapter as BannerAdProviderProxy
import adapters.ConfigProvider as BidderAdProviderProxy
import adapters.InterstitialAdapter as FullpageAdProviderProxy
import ad.kind.AdService
import ads.mediation.AdType
import android.content.Context
import androidx.annotation.Keep
import app.ads2.AppService
import com.elvelin.inventory.navidad.o7.config.AdAdapterType
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import ads.events.AdEventTracker
import bidding.external.ExternalBiddingBannerAdapter
import bidding.external.ExternalBiddingInterstitialAdapter
import bidding.external.ExternalBiddingRewardedAdapter
import ad.external.ExternalAdapterCommons
import app.rtb.creative.ImpressionTracking
import adformat.siriusLogger
import mediation.BaseAdapterFactory
import app.rtb.notification.RtbFetcher

/**
 * Kept under code shrinking; the factory is tied to one AppService, which it uses for every proxy
 * lookup, task executor and event tracker it builds.
 */
@Keep
class ExternalBiddingAdAdapterFactory(private val appServices: AppService) : BaseAdapterFactory() {

    /**
     * Left null; which networks this factory serves is decided in isMatchingFactory against
     * migratedSdks.
     */
    override val adNetworkId = null

    /**
     * Both createAdapter and isMatchingFactory check against this set, so any context or
     * implementation outside HB and HB_RENDERER gets null or false.
     */
    override val factoryImplementations = setOf(AdService.HB, AdService.HB_RENDERER)

    /**
     * SDK ids this factory claims, built once on first use; an id must match exactly, so "pangle"
     * matches but "Pangle" does not.
     */
    private val migratedSdks by lazy { setOf("liftoff_monetize", "ironsource", "bidmachine", "pangle", "inmobi") }

    /**
     * Looks up the network registered for the context's SDK name, ad type and factory
     * implementation id, and pairs it with the proxy it creates. A null result means no network
     * was found, while a found network may still pair with a null proxy.
     */
    private fun createProxyFactory(
        adType: AdType,
        creationContext: CreationContext,
    ): Pair<AdNetwork, AdProviderProxy?>? {
        return when (
            val adNetwork =
                appServices.adProviderService.findAd(
                    sdkId = creationContext.common.adNetworkName,
                    adType = adType,
                    implementationId = creationContext.common.factoryImplId,
                )
        ) {
            // No network matches: warn and return null, which createAdapter turns into a null
            // adapter.
            null -> {
                siriusLogger.warn("Proxy could not be created. retrieveExternalSdkFactories or proxy is null for AdType $adType")
                null
            }

            else -> {
                val proxy = adNetwork.createAd(
                    placements = creationContext.common.placements,
                    payload = creationContext.common.payload,
                    isIba = creationContext.common.isIba,
                    serverUrl = creationContext.rtb.serverUrl,
                )
                adNetwork to proxy
            }
        }
    }

    /**
     * Among REWARDED networks, picks the first whose network name is the REWARDED_INTERSTITIAL
     * system name and whose getVersion() equals the context's adNetworkName. The proxy is then
     * created with the same arguments as in createProxyFactory.
     */
    private fun createRwInterstitialProxyFactory(
        creationContext: CreationContext,
    ): Pair<AdNetwork, AdProviderProxy?>? {
        return when (
            val adNetwork =
                appServices.adProviderService.getAdsByType(AdType.REWARDED)
                    .find { it.getNetworkName() == AdAdapterType.REWARDED_INTERSTITIAL.systemName && it.getVersion() == creationContext.common.adNetworkName }
        ) {
            null -> {
                siriusLogger.warn(
                    "Proxy could not be created. " +
                            "retrieveExternalBiddingSdkFactories or proxy is null for AdType ${AdType.REWARDED}",
                )
                null
            }

            else -> {
                val proxy = adNetwork.createAd(
                    placements = creationContext.common.placements,
                    payload = creationContext.common.payload,
                    isIba = creationContext.common.isIba,
                    serverUrl = creationContext.rtb.serverUrl,
                )
                adNetwork to proxy
            }
        }
    }

    /**
     * Returns null at each failed step: wrong factory kind, no network, no proxy, or an ad type
     * other than banner, interstitial or rewarded. Example: a REWARDED unit whose adAdapterType is
     * REWARDED_INTERSTITIAL goes through createRwInterstitialProxyFactory and ends as an
     * ExternalBiddingRewardedAdapter.
     */
    override fun createAdapter(
        creationContext: CreationContext,
    ): AdAdapter? {
        if (creationContext.common.factoryKind !in factoryImplementations) {
            return null
        }
        val bidHostingPayload = creationContext.rtb.adapterPayload
        val destinationServer = creationContext.rtb.serverUrl
        // Each adapter gets its own RtbFetcher bound to this context's server URL, used by the
        // impression tracking built next.
        val network = RtbFetcher(serverUrl = destinationServer)
        val tasks = appServices.taskExecutorService
        val impressionTracking = ImpressionTracking(network, tasks)
        // A null adAdapterType and any type other than REWARDED_INTERSTITIAL both take the generic
        // lookup by the unit's ad type.
        val proxy =
            when (val adapterType = creationContext.common.adAdapterType) {
                null -> createProxyFactory(
                    adType = creationContext.common.adUnit.adType,
                    creationContext = creationContext,
                )
                else -> when (adapterType) {
                    AdAdapterType.REWARDED_INTERSTITIAL -> createRwInterstitialProxyFactory(
                        creationContext = creationContext,
                    )

                    else -> createProxyFactory(
                        adType = creationContext.common.adUnit.adType,
                        creationContext = creationContext,
                    )
                }
            } ?: return null
        // A network that creates no proxy ends creation with null too.
        proxy.second ?: return null
        // The network's isReady() result is taken once, when the adapter is built, and handed to
        // the adapter.
        val eventTracking = AdEventTracker(appServices)
        val isReady = proxy.first.isReady()
        // The proxy must implement both the display interface and BidderAdProviderProxy.
        // Otherwise the casts below throw instead of returning null.
        return when (creationContext.common.adUnit.adType) {
            // Only banners receive the bid payload, and they need creationContext to be a
            // Banner.
            AdType.BANNER ->
                ExternalBiddingBannerAdapter(
                    creationContext as CreationContext.Banner,
                    appServices,
                    eventTracking,
                    isReady,
                    proxy.second as BannerAdProviderProxy,
                    proxy.second as BidderAdProviderProxy,
                    bidHostingPayload,
                    impressionTracking,
                )

            // Interstitial and rewarded adapters take the context as it is and use the full-page
            // proxy interface; they get no bid payload.
            AdType.INTERSTITIAL ->
                ExternalBiddingInterstitialAdapter(
                    creationContext,
                    appServices,
                    eventTracking,
                    isReady,
                    proxy.second as FullpageAdProviderProxy,
                    proxy.second as BidderAdProviderProxy,
                    impressionTracking,
                )

            AdType.REWARDED ->
                ExternalBiddingRewardedAdapter(
                    creationContext,
                    appServices,
                    eventTracking,
                    isReady,
                    proxy.second as FullpageAdProviderProxy,
                    proxy.second as BidderAdProviderProxy,
                    impressionTracking,
                )

            else ->
                null
        }
    }

    /**
     * SDK start-up for this factory goes straight to ExternalAdapterCommons with the same
     * AppService.
     */
    override suspend fun initializeSdk(
        context: Context,
        adapterConfig: NavidAdConfig.AdAdapterConfig,
        adType: AdType,
    ) = ExternalAdapterCommons.initializeSdkFromConfig(
        appServices = appServices,
        context = context,
        adapterConfig = adapterConfig,
        adType = adType,
    )

    /**
     * Both conditions must hold: ("inmobi", HB) gives true, while ("inmobi", another service) or
     * ("unknown_sdk", HB) gives false.
     */
    override fun isMatchingFactory(adNetworkId: String, implementation: AdService): Boolean =
        implementation in factoryImplementations && migratedSdks.contains(adNetworkId)
}
