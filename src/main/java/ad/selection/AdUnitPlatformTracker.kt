/*
 * Keeps a process-wide map from each ad unit to the mediation network inferred from its adapters'
 * names; each call for the same unit overwrites the earlier entry.
 */
package ad.selection

import ad.adapter.AdAdapter
import ads.mediation.AdUnit2

/**
 * Tracks the mediation platform associated with each ad unit.
 */
internal object AdUnitPlatformTracker {
    val adUnitPlatforms by lazy {  mutableMapOf<AdUnit2, MediationNetwork>() }

    fun recordAdUnitPlatform(
        adAdapters: List<AdAdapter>,
        adUnit: AdUnit2
    ) {
        // These are case-sensitive substring checks in order. One name containing "levelplay" wins
        // over any name containing "max", and neither gives O7.
        val platform = when {
            adAdapters.any { it.adapterName.contains("levelplay") }  -> MediationNetwork.LEVELPLAY
            adAdapters.any { it.adapterName.contains("max") } -> MediationNetwork.MAX
            else -> MediationNetwork.O7
        }
        adUnitPlatforms[adUnit] = platform
    }
}
