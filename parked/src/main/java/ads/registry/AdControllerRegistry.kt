/*
 * Creates one AdStorageController per ad unit on first request and caches it. The three getters
 * use three separate maps, so getController, getRewardedController and getInterstitialController
 * each return a different instance for the same unit. Each getter calls createController, which
 * picks the factory from the unit's format.
 */
package ads.registry

import ad.storage.AdStorageController
import ad.storage.AdStorageControllerImpl
import ads.mrec.core.AdClosedTracker
import ads.model.AdFormat
import ads.model.AdUnit2
import androidx.annotation.RestrictTo
import app.ads.BannerAdUnit
import java.util.concurrent.ConcurrentHashMap

/**
 * {@link AdStorageController} registry.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class AdControllerRegistry(
    private val defaultControllerFactory: AdStorageControllerImpl.Factory,
    private val bannerControllerFactory: BannerAdUnit.Factory,
    private val mrecControllerFactory: AdClosedTracker.Factory
) {
    private val controllerCache = ConcurrentHashMap<AdUnit2, AdStorageController>()
    private val interstitialControllerCache =
        ConcurrentHashMap<AdUnit2, AdStorageController>()
    private val rewardedControllerCache =
        ConcurrentHashMap<AdUnit2, AdStorageController>()

    private fun createController(adUnit: AdUnit2): AdStorageController {
        // BANNER units go to the banner factory and MREC units to the mrec factory; any other
        // format goes to the default factory. Each factory's result must be an
        // AdStorageControllerImpl.
        val controller: AdStorageControllerImpl = when (adUnit.format) {
            AdFormat.BANNER -> bannerControllerFactory.create(adUnit)
            AdFormat.MREC -> mrecControllerFactory.create(adUnit)
            else -> defaultControllerFactory.create(adUnit)

        }
        return controller
    }

    fun getController(adUnit: AdUnit2): AdStorageController {
        var o: AdStorageController? = controllerCache[adUnit]
        // Check-then-insert without a lock: two threads may both miss and both build a controller.
        // putIfAbsent keeps only the first, and the losing thread drops its own instance.
        if (o == null) {
            val n: AdStorageController = createController(adUnit)
            // putIfAbsent returns the value already stored, or null when n was inserted. In that
            // case n is returned.
            o = controllerCache.putIfAbsent(adUnit, n)
            if (o == null) {
                o = n
            }
        }
        return o
    }

    fun getRewardedController(adUnit: AdUnit2): AdStorageController {
        var o: AdStorageController? = rewardedControllerCache[adUnit]
        if (o == null) {
            val n: AdStorageController = createController(adUnit)
            o = rewardedControllerCache.putIfAbsent(adUnit, n)
            if (o == null) {
                o = n
            }
        }
        return o
    }

    fun getInterstitialController(adUnit: AdUnit2): AdStorageController {
        var o: AdStorageController? = interstitialControllerCache[adUnit]
        if (o == null) {
            val n: AdStorageController = createController(adUnit)
            o = interstitialControllerCache.putIfAbsent(adUnit, n)
            if (o == null) {
                o = n
            }
        }
        return o
    }
}
