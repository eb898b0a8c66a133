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

    /**
     * Registers [adNetwork] for [adType] under its SDK and implementation ids; plug-ins call this
     * from their EventListener. A later registration of the same pair replaces the earlier one.
     */
    fun registerAd(sdkId: String, adType: AdType, implementationId: String, adNetwork: AdNetwork)
}
