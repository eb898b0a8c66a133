/*
 * Creates and caches storage controllers per ad unit in three independent maps, picking the
 * factory from the unit's ad type.
 */
package ads.registry

import ads.mediation.AdType
import ads.mediation.AdUnit2
import ads.mrec2.ClosedAdEventReporter
import app.ads.storage.AdStorageController
import app.ads.storage.AdStorageControllerImpl
import java.util.concurrent.ConcurrentHashMap

class ControllerRegistry(
    private val defaultControllerFactory: AdStorageControllerImpl.Factory,
    private val bannerControllerFactory: AdStorageControllerImpl.Factory,
    private val mrecControllerFactory: ClosedAdEventReporter.Factory,
) {
    private val controllers: ConcurrentHashMap<AdUnit2, AdStorageController> = ConcurrentHashMap()
    private val interstitialControllers: ConcurrentHashMap<AdUnit2, AdStorageController> = ConcurrentHashMap()
    private val rewardedControllers: ConcurrentHashMap<AdUnit2, AdStorageController> = ConcurrentHashMap()

    /**
     * Banner and MREC units get their own factories; every other type, rewarded and interstitial
     * included, uses the default one.
     */
    private fun createController(adUnit: AdUnit2): AdStorageController {
        return when (adUnit.adType) {
            AdType.BANNER -> bannerControllerFactory.create(adUnit)
            AdType.MREC -> mrecControllerFactory.create(adUnit)
            else -> defaultControllerFactory.create(adUnit)
        }
    }

    /**
     * Each getter has its own map, so one unit requested through getController,
     * getRewardedController and getInterstitialController ends up with three distinct storage
     * controllers.
     */
    fun getController(adUnit: AdUnit2) =
        controllers[adUnit] ?: run {
            val ctrl = createController(adUnit)
            // When threads race, putIfAbsent keeps the first stored controller and the loser's
            // freshly built one is discarded.
            controllers.putIfAbsent(adUnit, ctrl) ?: ctrl
        }

    fun getRewardedController(adUnit: AdUnit2) =
        rewardedControllers[adUnit] ?: run {
            val ctrl = createController(adUnit)
            rewardedControllers.putIfAbsent(adUnit, ctrl) ?: ctrl
        }

    fun getInterstitialController(adUnit: AdUnit2) =
        interstitialControllers[adUnit] ?: run {
            val ctrl = createController(adUnit)
            interstitialControllers.putIfAbsent(adUnit, ctrl) ?: ctrl
        }
}
