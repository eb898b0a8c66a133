package ads.selection

import ads.adapter.AdAdapter
import androidx.annotation.RestrictTo
import ads.unit.AdUnit2

/**
 * Singleton to track which mediation platform is used for each ad unit.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
object MediationTracker {
    /**
     * Entries are only added or overwritten, never removed.
     */
    val mediatorMap: MutableMap<AdUnit2, AdPlatform> by lazy { createMediatorMap() }

    /**
     * Record which mediation platform is used for an ad unit.
     */
    fun recordMediator(adAdapters: List<AdAdapter>, adUnit: AdUnit2) {
        // Uses a case-sensitive substring match. "levelplay" is checked first, so ids matching
        // both map to LEVELPLAY.
        val platform = when {
            adAdapters.any { it.adUnitId.contains("levelplay") } -> AdPlatform.LEVELPLAY
            adAdapters.any { it.adUnitId.contains("max") } -> AdPlatform.MAX
            else -> AdPlatform.O7
        }
        // A later call for the same unit replaces the earlier platform.
        mediatorMap[adUnit] = platform
    }

    private fun createMediatorMap(): MutableMap<AdUnit2, AdPlatform> = mutableMapOf()
}
