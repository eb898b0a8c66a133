package ads.runtime

import adapters.AdNetwork
import ads.mediation.AdType
import adapters.PlacementProvider

/**
 * Registry of ad network adapters, keyed by ad type and looked up by SDK id plus implementation
 * id. Callers wait on awaitReady until complete is called.
 */
interface AdRegistry {
    suspend fun awaitReady()

    fun complete()

    fun getAdapterInfos(): List<PlacementProvider>

    fun findAd(sdkId: String, adType: AdType, implementationId: String): AdNetwork?

    fun getAdsByType(adType: AdType): List<AdNetwork>
}
