/*
 * Keeps registered ad network adapters in one map per ad type, keyed by the (sdkId,
 * implementationId) pair, and a de-duplicated list of the registered networks that are
 * PlacementProviders. complete releases every coroutine suspended in awaitReady and makes later
 * awaitReady calls return at once, while registerAd and the lookups never check that signal.
 */
package ads.runtime

import adapters.AdNetwork
import ads.mediation.AdType
import adapters.PlacementProvider
import kotlinx.coroutines.CompletableDeferred

/**
 * Keeps one map per ad type, each keyed by (sdkId, implementationId).
 */
class DefaultAdRegistry : AdRegistry {
    private val bannerAds = HashMap<Pair<String, String>, AdNetwork>()
    private val interstitialAds = HashMap<Pair<String, String>, AdNetwork>()
    private val rewardedAds = HashMap<Pair<String, String>, AdNetwork>()
    private val nativeAds = HashMap<Pair<String, String>, AdNetwork>()
    private val splashAds = HashMap<Pair<String, String>, AdNetwork>()
    private val mrecAds = HashMap<Pair<String, String>, AdNetwork>()
    private val extraAdsOne = HashMap<Pair<String, String>, AdNetwork>()
    private val extraAdsTwo = HashMap<Pair<String, String>, AdNetwork>()
    private val extraAdsThree = HashMap<Pair<String, String>, AdNetwork>()
    private val adapterInfos: MutableList<PlacementProvider> = ArrayList()
    private val readySignal = CompletableDeferred<Unit>()

    /**
     * Only the eight ad types listed here have a map, so any other AdType makes findAd,
     * getAdsByType and registerAd throw UnsupportedOperationException.
     */
    private fun adsForType(adType: AdType): MutableMap<Pair<String, String>, AdNetwork> {
        return when (adType) {
            AdType.BANNER -> bannerAds
            AdType.INTERSTITIAL -> interstitialAds
            AdType.REWARDED -> rewardedAds
            AdType.NATIVE -> nativeAds
            AdType.SPLASH -> splashAds
            AdType.MREC -> mrecAds
            AdType.HOT_SPLASH -> extraAdsOne
            AdType.GAME_WALL_GRID -> extraAdsTwo
            else -> throw UnsupportedOperationException("Unrecognized ad type ${adType.typeName}")
        }
    }

    override suspend fun awaitReady() {
        readySignal.await()
    }

    override fun findAd(sdkId: String, adType: AdType, implementationId: String): AdNetwork? {
        // Returns null when nothing is registered for the pair under this type.
        return adsForType(adType)[Pair(sdkId, implementationId)]
    }

    override fun getAdsByType(adType: AdType): List<AdNetwork> {
        // Returns a copy, so a caller can keep the list while later registrations change the map.
        return ArrayList(adsForType(adType).values)
    }

    override fun registerAd(sdkId: String, adType: AdType, implementationId: String, adNetwork: AdNetwork) {
        adsForType(adType)[Pair(sdkId, implementationId)] = adNetwork
        // A network that declares its dangerous permissions is kept once for getAdapterInfos.
        if (adNetwork is PlacementProvider && adNetwork !in adapterInfos) adapterInfos += adNetwork
    }

    /**
     * Returns the live list, so it also shows networks registered after this call.
     */
    override fun getAdapterInfos(): List<PlacementProvider> = adapterInfos

    override fun complete() {
        // A second call finds the signal already completed and has no further effect.
        readySignal.complete(Unit)
    }
}
