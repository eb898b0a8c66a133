/*
 * Builds the display components for each ad unit on first request and caches them. Every getter
 * follows the same pattern: read the map, build on a miss, then store with putIfAbsent so every
 * caller gets the stored instance. The banner and rewarded controllers take their storage
 * controller from AdControllerRegistry.getController, so both share one storage controller for the
 * same unit. getAdDisplay, getFullscreenDisplay and getBannerDisplay build the same
 * FullpageAdDisplayController but cache it in separate maps, as getBannerContainer and
 * getMrecContainer do with SplashAdDisplay. Each getter therefore returns its own instance per
 * unit.
 */
package ads.registry

import adbanner.AdContainer
import adbanner.BannerAdDisplayControllerImpl
import adbanner.BannerAdUnitResultProcessor
import ad.view.RewardedAdController
import ad.view.RewardedAdControllerImpl
import ads.displaystate.DisplayStateController
import ads.model.AdUnit2
import ads.nativead.AdDisplay
import ads.nativead.NativeAdController
import ads.splash.SplashAdDisplay
import app.ads.display.AdDisplayRegistry
import app.ads.display.AdUnitResultProcessor
import app.ads.display.DisplayController
import app.ads.display.FullpageAdDisplayController
import app.service2.AppService
import androidx.annotation.RestrictTo
import com.elvelin.inventory.navidad.ads.banners.ui.BannerContainerPresenter
import com.elvelin.inventory.navidad.ads.mrec.ui.MrecContainerPresenter
import com.elvelin.inventory.navidad.core.common.LifecycleEvents
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import java.util.concurrent.ConcurrentHashMap

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class AdUnitComponentRegistry(
    private val adDisplayRegistry: AdDisplayRegistry,
    private val adUnitResultProcessor: AdUnitResultProcessor,
    private val adStorageControllerRegistry: AdControllerRegistry,
    private val taskExecutorService: TaskExecutor,
    private val appServices: AppService,
    private val displayStateControllerFactory: DisplayStateController.Factory,
    private val bannerAdDisplayRegistry: AdDisplayRegistry,
    private val bannerAdUnitResultProcessor: BannerAdUnitResultProcessor,
    private val bannerAdContainerChoreographerFactory: BannerContainerPresenter.Factory,
    private val mrecAdContainerChoreographerFactory: MrecContainerPresenter.Factory,
    private val appLifecycleProvider: LifecycleEvents
) {
    /**
     * Banner controllers built by getAdController.
     */
    private val controllerCache = ConcurrentHashMap<AdUnit2, AdContainer>()
    /**
     * Used by getFullscreenDisplay. getAdDisplay uses fullscreenDisplayCache instead.
     */
    private val displayCache = ConcurrentHashMap<AdUnit2, DisplayController>()
    private val bannerDisplayCache = ConcurrentHashMap<AdUnit2, DisplayController>()
    private val adControllerCache = ConcurrentHashMap<AdUnit2, RewardedAdController>()
    private val selectorCache = ConcurrentHashMap<AdUnit2, AdDisplay>()
    /**
     * Filled by getMrecContainer. bannerContainerCache is filled by getBannerContainer.
     */
    private val containerCache = ConcurrentHashMap<AdUnit2, app.ads.splash.AdDisplay>()
    private val bannerContainerCache = ConcurrentHashMap<AdUnit2, app.ads.splash.AdDisplay>()
    private val fullscreenDisplayCache = ConcurrentHashMap<AdUnit2, DisplayController>()

    fun getAdController(adUnit: AdUnit2): AdContainer {
        var o: AdContainer? = controllerCache[adUnit]
        if (o == null) {
            // The controller is built in full before putIfAbsent, so on a lost race the presenter
            // and display state controller made by the factories here are thrown away with it.
            // Unlike the other getters, this uses the banner registry and the banner result
            // processor.
            val n: AdContainer = BannerAdDisplayControllerImpl(
                adStorageControllerRegistry.getController(adUnit),
                bannerAdDisplayRegistry,
                bannerAdUnitResultProcessor,
                taskExecutorService,
                bannerAdContainerChoreographerFactory.create(adUnit),
                appServices,
                adUnit,
                displayStateControllerFactory.create(adUnit), appLifecycleProvider
            )
            o = controllerCache.putIfAbsent(adUnit, n)
            if (o == null) {
                o = n
            }
        }
        return o
    }

    fun getAdDisplay(adUnit: AdUnit2): DisplayController {
        var o: DisplayController? = fullscreenDisplayCache[adUnit]
        if (o == null) {
            // Stored in fullscreenDisplayCache, so this instance is separate from the ones
            // getFullscreenDisplay and getBannerDisplay return for the same unit.
            val n: DisplayController = FullpageAdDisplayController(
                adDisplayRegistry,
                adUnitResultProcessor,
                taskExecutorService,
                appServices,
                adUnit
            )
            o = fullscreenDisplayCache.putIfAbsent(adUnit, n)
            if (o == null) {
                o = n
            }
        }
        return o
    }

    fun getBannerContainer(adUnit: AdUnit2): app.ads.splash.AdDisplay {
        var o: app.ads.splash.AdDisplay? = bannerContainerCache[adUnit]
        if (o == null) {
            // Uses the general adDisplayRegistry and adUnitResultProcessor, not the banner ones
            // passed to the constructor.
            val n: app.ads.splash.AdDisplay = SplashAdDisplay(
                adDisplayRegistry,
                adUnitResultProcessor,
                taskExecutorService,
                appServices,
                adUnit
            )
            o = bannerContainerCache.putIfAbsent(adUnit, n)
            if (o == null) {
                o = n
            }
        }
        return o
    }

    fun getFullscreenDisplay(adUnit: AdUnit2): DisplayController {
        var o: DisplayController? = displayCache[adUnit]
        if (o == null) {
            val n: DisplayController = FullpageAdDisplayController(
                adDisplayRegistry,
                adUnitResultProcessor,
                taskExecutorService,
                appServices,
                adUnit
            )
            o = displayCache.putIfAbsent(adUnit, n)
            if (o == null) {
                o = n
            }
        }
        return o
    }

    fun getRewardedController(adUnit: AdUnit2): RewardedAdController {
        var o: RewardedAdController? = adControllerCache[adUnit]
        if (o == null) {
            // Uses the shared getController cache, not AdControllerRegistry.getRewardedController,
            // and the mrec presenter factory rather than the banner one.
            val n: RewardedAdController = RewardedAdControllerImpl(
                adStorageController = adStorageControllerRegistry.getController(adUnit),
                adDisplayRegistry = adDisplayRegistry,
                adUnitResultProcessor = adUnitResultProcessor,
                taskExecutorService = taskExecutorService,
                appServices = appServices,
                adContainerChoreographer = mrecAdContainerChoreographerFactory.create(adUnit),
                displayStateController = displayStateControllerFactory.create(adUnit),
                adUnit = adUnit
            )
            o = adControllerCache.putIfAbsent(adUnit, n)
            if (o == null) {
                o = n
            }
        }
        return o
    }

    fun getAdSelector(adUnit: AdUnit2): AdDisplay {
        var o: AdDisplay? = selectorCache[adUnit]
        if (o == null) {
            // Gets the same five arguments as the fullpage and splash displays, with no storage
            // controller or presenter.
            val n: AdDisplay = NativeAdController(
                adDisplayRegistry,
                adUnitResultProcessor,
                taskExecutorService,
                appServices,
                adUnit
            )
            o = selectorCache.putIfAbsent(adUnit, n)
            if (o == null) {
                o = n
            }
        }
        return o
    }

    fun getBannerDisplay(adUnit: AdUnit2): DisplayController {
        var o: DisplayController? = bannerDisplayCache[adUnit]
        if (o == null) {
            // The same construction as getAdDisplay and getFullscreenDisplay, but kept in
            // bannerDisplayCache. It uses the general registry and processor, not the banner ones.
            val n: DisplayController = FullpageAdDisplayController(
                adDisplayRegistry,
                adUnitResultProcessor,
                taskExecutorService,
                appServices,
                adUnit
            )
            o = bannerDisplayCache.putIfAbsent(adUnit, n)
            if (o == null) {
                o = n
            }
        }
        return o
    }

    fun getMrecContainer(adUnit: AdUnit2): app.ads.splash.AdDisplay {
        var o: app.ads.splash.AdDisplay? = containerCache[adUnit]
        if (o == null) {
            val n: app.ads.splash.AdDisplay = SplashAdDisplay(
                adDisplayRegistry,
                adUnitResultProcessor,
                taskExecutorService,
                appServices,
                adUnit
            )
            // If two threads build at once, only the first stored SplashAdDisplay is returned to
            // either caller.
            o = containerCache.putIfAbsent(adUnit, n)
            if (o == null) {
                o = n
            }
        }
        return o
    }
}
