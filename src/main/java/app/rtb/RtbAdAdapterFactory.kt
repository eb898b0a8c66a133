/*
 * Builds RTB ad adapters for the mediation layer. It claims four AdService kinds whatever the
 * network id, and for each creation request it wires new collaborators into one adapter chosen by
 * ad type and factory kind. The collaborators are a bid service, a fetcher, a proxy, and a
 * creative renderer with impression tracking. The fetcher and proxy both take the server URL from
 * the creation context, and the same fetcher is shared by the renderer and its impression tracker.
 * Banner, interstitial and rewarded are the only types served; any other type yields null.
 */
package app.rtb

import ad.adapter.AdAdapter
import ad.adapter.CreationContext
import ad.kind.AdService
import ads.BannerAdapter
import ads.InterstitialAdapter
import ads.RewardedAdapter
import ads.events.AdEventTracker
import ads.mediation.AdType
import adformat.siriusLogger
import app.ads2.AppService
import app.rtb.creative.ImpressionTracking
import app.rtb.creative.RtbCreativeRenderer
import app.rtb.notification.RtbBidService
import app.rtb.notification.RtbFetcher
import mediation.BaseAdapterFactory

open class RtbAdAdapterFactory(private val appServices: AppService) : BaseAdapterFactory() {

    /**
     * The four kinds this factory answers for; isMatchingFactory checks only this set.
     */
    override val factoryImplementations: Set<AdService> =
            setOf(AdService.S2S, AdService.HB, AdService.HB_LOADER, AdService.HB_RENDERER)

    /**
     * No network id is declared, and isMatchingFactory ignores the id it is given.
     */
    override val adNetworkId: String? = null

    /**
     * Matches on implementation alone, so any network id paired with, e.g., HB is accepted.
     */
    override fun isMatchingFactory(adNetworkId: String, implementation: AdService): Boolean {
        return factoryImplementations.contains(implementation)
    }

    /**
     * Each call builds its own collaborators, so adapters from separate calls share no bid
     * service, proxy or renderer.
     */
    override fun createAdapter(creationContext: CreationContext): AdAdapter? {
        siriusLogger.debug("RtbAdAdapterFactory.createAdapter() - Entry")

        val rtbBidService = RtbBidService(appServices)

        val rtbFetcher = RtbFetcher(creationContext.rtb.serverUrl)
        val rtbProxy = RtbProxy(rtbBidService, creationContext.rtb.serverUrl)

        // The renderer is built for the unit's ad type before branching, so it is created even
        // when the type is unsupported and null is returned.
        val rtbCreativeFactory =
                RtbCreativeRenderer(creationContext.common.adUnit.adType,
                        rtbFetcher,
                        appServices.taskExecutorService,
                        ImpressionTracking(rtbFetcher, appServices.taskExecutorService))

        // HB_LOADER selects the ads adapters and HB_RENDERER the bradevel ones. S2S and HB fall
        // through to the Rtb* adapters. Every adapter gets a fresh AdEventTracker.
        return when (creationContext.common.adUnit.adType) {
            AdType.BANNER -> {
                if (creationContext.common.factoryKind == AdService.HB_LOADER) {
                    // The cast requires banner contexts to arrive as Banner. Any other
                    // subtype throws ClassCastException.
                    BannerAdapter(creationContext as CreationContext.Banner,
                            appServices,
                            AdEventTracker(appServices),
                            rtbCreativeFactory,
                            rtbProxy)
                } else if (creationContext.common.factoryKind == AdService.HB_RENDERER) {
                    // Takes the same arguments as the HB_LOADER branch; only the adapter class
                    // differs.
                    bradevel.BannerAdapter(creationContext as CreationContext.Banner,
                            appServices,
                            AdEventTracker(appServices),
                            rtbCreativeFactory,
                            rtbProxy)
                } else {
                    RtbBannerAdapter(creationContext as CreationContext.Banner,
                            appServices,
                            AdEventTracker(appServices),
                            rtbCreativeFactory,
                            rtbProxy)
                }
            }
            AdType.INTERSTITIAL -> {
                if (creationContext.common.factoryKind == AdService.HB_LOADER) {
                    // Interstitial and rewarded adapters take the context without a cast, unlike
                    // banners.
                    InterstitialAdapter(creationContext,
                            appServices,
                            AdEventTracker(appServices),
                            rtbCreativeFactory,
                            rtbProxy)

                } else if (creationContext.common.factoryKind == AdService.HB_RENDERER) {
                    bradevel.InterstitialAdapter(creationContext,
                            appServices,
                            AdEventTracker(appServices),
                            rtbCreativeFactory,
                            rtbProxy)
                } else {
                    RtbInterstitialAdapter(creationContext,
                            appServices,
                            AdEventTracker(appServices),
                            rtbCreativeFactory,
                            rtbProxy)
                }
            }
            // Rewarded follows the same three-way choice on factory kind as the other two types.
            AdType.REWARDED -> {
                if (creationContext.common.factoryKind == AdService.HB_LOADER) {
                    RewardedAdapter(creationContext,
                            appServices,
                            AdEventTracker(appServices),
                            rtbCreativeFactory,
                            rtbProxy)
                } else if (creationContext.common.factoryKind == AdService.HB_RENDERER) {
                    bradevel.RewardedAdapter(creationContext,
                            appServices,
                            AdEventTracker(appServices),
                            rtbCreativeFactory,
                            rtbProxy)
                } else {
                    RtbRewardedAdapter(creationContext,
                            appServices,
                            AdEventTracker(appServices),
                            rtbCreativeFactory,
                            rtbProxy)
                }
            }
            else -> {
                // Any other ad type gets no adapter, so callers must handle null.
                null
            }
        }
    }


}
