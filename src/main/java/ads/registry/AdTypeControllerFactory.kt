/*
 * Creates and caches one ad selector controller per ad unit, choosing its class from the unit's ad
 * type. Every branch passes the same nine dependencies in the same order: the adapter and selector
 * providers, the unit's storage controller from ControllerRegistry, the executor, app services,
 * the unit's entry from AdControllerCache, the foreground state, the unit and the cache manager.
 * Concurrent first requests may each build a controller, but only the one stored by putIfAbsent is
 * returned.
 */
package ads.registry

import ad.adapter.AdAdapterProvider
import ad.selection.AdLoader
import ad.selection.BaseAdSelectorController
import ad.selection.SelectorProvider
import ads.cache2.AdCacheManager
import ads.banner2.BannerAdSelectorController
import ads.mediation.AdType
import ads.mediation.AdUnit2
import ads.mrec2.MrecAdSelectorController
import ads.rewarded.RewardedAdSelectorController
import app.ads2.AppService
import app.ixbenia.IxbeNiaGridSelector
import com.elvelin.inventory.navidad.core.common.ForegroundState
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import java.util.concurrent.ConcurrentHashMap

class AdTypeControllerFactory(
    private val adAdapterRegistry: AdAdapterProvider,
    private val adSelectorRegistry: SelectorProvider,
    private val adStorageControllerRegistry: ControllerRegistry,
    private val taskExecutorService: TaskExecutor,
    private val appServices: AppService,
    private val appLifecycleProvider: ForegroundState,
    private val yieldOptimizerFactory: AdCacheManager,
) {
    /**
     * Holds only controllers built through getController; the two create methods below never read
     * or write it.
     */
    private val controllers: ConcurrentHashMap<AdUnit2, AdLoader> = ConcurrentHashMap()

    fun getController(adUnit: AdUnit2): AdLoader {
        // On a cache hit the map value is returned; on a miss the return inside run exits
        // getController directly, because run is inline.
        return controllers[adUnit] ?: run {
            val adSelectorController =
                when (adUnit.adType) {
                    // Banner and rewarded units go through the public create methods, which build
                    // a new controller on each call; only this path caches the result.
                    AdType.BANNER -> createBannerController(adUnit)
                    // MREC units get their own selector class with the shared argument list.
                    AdType.MREC ->
                        MrecAdSelectorController(
                            adAdapterRegistry,
                            adSelectorRegistry,
                            adStorageControllerRegistry.getController(adUnit),
                            taskExecutorService,
                            appServices,
                            AdControllerCache.getController(adUnit),
                            appLifecycleProvider,
                            adUnit,
                            yieldOptimizerFactory,
                        )
                    // Interstitial, splash, hot splash and native units all get a
                    // BaseAdSelectorController with identical arguments, so they differ only
                    // through the adUnit they carry.
                    AdType.INTERSTITIAL ->
                        BaseAdSelectorController(
                            adAdapterRegistry,
                            adSelectorRegistry,
                            adStorageControllerRegistry.getController(adUnit),
                            taskExecutorService,
                            appServices,
                            AdControllerCache.getController(adUnit),
                            appLifecycleProvider,
                            adUnit,
                            yieldOptimizerFactory,
                        )
                    // The rewarded controller's storage comes from
                    // ControllerRegistry.getController, not getRewardedController, so it is the
                    // same instance that other getController callers receive for this unit.
                    AdType.REWARDED -> createRewardedController(adUnit)
                    AdType.SPLASH ->
                        BaseAdSelectorController(
                            adAdapterRegistry,
                            adSelectorRegistry,
                            adStorageControllerRegistry.getController(adUnit),
                            taskExecutorService,
                            appServices,
                            AdControllerCache.getController(adUnit),
                            appLifecycleProvider,
                            adUnit,
                            yieldOptimizerFactory,
                        )
                    AdType.HOT_SPLASH ->
                        BaseAdSelectorController(
                            adAdapterRegistry,
                            adSelectorRegistry,
                            adStorageControllerRegistry.getController(adUnit),
                            taskExecutorService,
                            appServices,
                            AdControllerCache.getController(adUnit),
                            appLifecycleProvider,
                            adUnit,
                            yieldOptimizerFactory,
                        )
                    AdType.NATIVE ->
                        BaseAdSelectorController(
                            adAdapterRegistry,
                            adSelectorRegistry,
                            adStorageControllerRegistry.getController(adUnit),
                            taskExecutorService,
                            appServices,
                            AdControllerCache.getController(adUnit),
                            appLifecycleProvider,
                            adUnit,
                            yieldOptimizerFactory,
                        )
                    // Grid units get IxbeNiaGridSelector, built with the same argument list as the
                    // other selectors.
                    AdType.GAME_WALL_GRID ->
                        IxbeNiaGridSelector(
                            adAdapterRegistry,
                            adSelectorRegistry,
                            adStorageControllerRegistry.getController(adUnit),
                            taskExecutorService,
                            appServices,
                            AdControllerCache.getController(adUnit),
                            appLifecycleProvider,
                            adUnit,
                            yieldOptimizerFactory,
                        )
                }
            // If another thread stored a controller for the unit first, that one is returned and
            // the newly built controller is discarded.
            return controllers.putIfAbsent(adUnit, adSelectorController) ?: adSelectorController
        }
    }

    /**
     * Calling this directly bypasses the cache: each call returns a fresh controller, though its
     * storage controller is still the cached one from ControllerRegistry.
     */
    fun createBannerController(adUnit: AdUnit2): BannerAdSelectorController {
        val adTypeController =
            BannerAdSelectorController(
                adAdapterRegistry,
                adSelectorRegistry,
                adStorageControllerRegistry.getController(adUnit),
                taskExecutorService,
                appServices,
                AdControllerCache.getController(adUnit),
                appLifecycleProvider,
                adUnit,
                yieldOptimizerFactory,
            )
        return adTypeController
    }

    /**
     * Like createBannerController, this leaves the controllers map untouched.
     */
    fun createRewardedController(adUnit: AdUnit2): RewardedAdSelectorController {
        val adTypeController =
            RewardedAdSelectorController(
                adAdapterRegistry,
                adSelectorRegistry,
                adStorageControllerRegistry.getController(adUnit),
                taskExecutorService,
                appServices,
                AdControllerCache.getController(adUnit),
                appLifecycleProvider,
                adUnit,
                yieldOptimizerFactory,
            )
        return adTypeController
    }
}
