/*
 * Hands out one display controller per ad unit and role, creating it on first request and caching
 * it in a concurrent map. Full-page, splash, MREC and native controllers share the registry passed
 * as adDisplayRegistry. Banner controllers use the separate banner registry and shown-time
 * processor instead. Banner and MREC controllers also take the unit's storage controller from
 * ControllerRegistry, plus a per-unit choreographer and display state controller built by
 * factories at creation time.
 */
package ads.registry

import ad.display.AdDisplayRegistry
import ad.display.AdUnitResultProcessor
import ad.display.FullpageAdDisplayController
import ad.display.FullpageDisplayListener
import ads.banner.BannerDisplayController
import ads.banner.BannerDisplayControllerImpl
import ads.banner.ShownTimeProcessor
import ads.mediation.AdUnit2
import ads.mrec.MrecAdDisplayController
import ads.mrec.MrecAdDisplayControllerImpl
import app.ads2.AppService
import app.display.DisplayStateController
import com.elvelin.inventory.navidad.ads.banners.ui.BannerAdContainerChoreographerImpl
import com.elvelin.inventory.navidad.ads.mrec.ui.MrecAdContainerChoreographer
import com.elvelin.inventory.navidad.core.common.ForegroundState
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import java.util.concurrent.ConcurrentHashMap
import nativead.NativeAdController
import nativead.NativeAdControl
import splash.SplashAdController
import splash.SplashAdDisplay

class AdControllerProvider(
    adDisplayRegistry: AdDisplayRegistry,
    private val adUnitResultProcessor: AdUnitResultProcessor,
    private val adStorageControllerRegistry: ControllerRegistry,
    private val taskExecutorService: TaskExecutor,
    private val appServices: AppService,
    private val displayStateControllerFactory: DisplayStateController.Factory,
    private val bannerAdDisplayRegistry: AdDisplayRegistry,
    private val bannerAdUnitResultProcessor: ShownTimeProcessor,
    private val bannerAdContainerChoreographerFactory: BannerAdContainerChoreographerImpl.BannerAdContainerChoreographerFactory,
    private val mrecAdContainerChoreographerFactory: MrecAdContainerChoreographer.MrecAdContainerChoreographerFactory,
    private val appLifecycleProvider: ForegroundState,
) {
    /**
     * Primary, secondary and tertiary maps are separate, so the same unit gets a distinct
     * controller per role even though each one is built with identical arguments.
     */
    private val primaryDisplayControllers: ConcurrentHashMap<AdUnit2, FullpageDisplayListener> = ConcurrentHashMap()
    private val primaryStateControllers: ConcurrentHashMap<AdUnit2, SplashAdDisplay> = ConcurrentHashMap()
    private val secondaryDisplayControllers: ConcurrentHashMap<AdUnit2, FullpageDisplayListener> = ConcurrentHashMap()
    private val secondaryStateControllers: ConcurrentHashMap<AdUnit2, SplashAdDisplay> = ConcurrentHashMap()
    private val tertiaryDisplayControllers: ConcurrentHashMap<AdUnit2, FullpageDisplayListener> = ConcurrentHashMap()
    private val bannerControllers: ConcurrentHashMap<AdUnit2, BannerDisplayController> = ConcurrentHashMap()
    /**
     * Held under this name, adDisplayRegistry reaches the full-page, splash, MREC and native
     * controllers; banners use bannerAdDisplayRegistry instead.
     */
    private val bannerControllers2: AdDisplayRegistry = adDisplayRegistry
    private val mrecControllers: ConcurrentHashMap<AdUnit2, MrecAdDisplayController> = ConcurrentHashMap()
    private val nativeControllers: ConcurrentHashMap<AdUnit2, NativeAdControl> = ConcurrentHashMap()

    /**
     * Each getter follows one pattern: a plain lookup first, then on a miss build a controller and
     * putIfAbsent it. If another thread stored one in the meantime, putIfAbsent returns that
     * instance and the one just built is dropped, so every caller for a unit receives the same
     * object.
     */
    fun getSecondaryDisplayController(adUnit: AdUnit2): FullpageDisplayListener =
        secondaryDisplayControllers[adUnit] ?: run {
            val adDisplay = FullpageAdDisplayController(bannerControllers2, adUnitResultProcessor, taskExecutorService, appServices, adUnit)
            secondaryDisplayControllers.putIfAbsent(adUnit, adDisplay) ?: adDisplay
        }

    /**
     * Splash controllers live in their own maps, so a unit's state controller and display
     * controller in one role are different objects.
     */
    fun getSecondaryStateController(adUnit: AdUnit2): SplashAdDisplay =
        secondaryStateControllers[adUnit] ?: run {
            val adDisplay = SplashAdController(bannerControllers2, adUnitResultProcessor, taskExecutorService, appServices, adUnit)
            secondaryStateControllers.putIfAbsent(adUnit, adDisplay) ?: adDisplay
        }

    fun getPrimaryDisplayController(adUnit: AdUnit2): FullpageDisplayListener =
        primaryDisplayControllers[adUnit] ?: run {
            val adDisplay = FullpageAdDisplayController(bannerControllers2, adUnitResultProcessor, taskExecutorService, appServices, adUnit)
            primaryDisplayControllers.putIfAbsent(adUnit, adDisplay) ?: adDisplay
        }

    fun getPrimaryStateController(adUnit: AdUnit2): SplashAdDisplay =
        primaryStateControllers[adUnit] ?: run {
            val adDisplay = SplashAdController(bannerControllers2, adUnitResultProcessor, taskExecutorService, appServices, adUnit)
            primaryStateControllers.putIfAbsent(adUnit, adDisplay) ?: adDisplay
        }

    fun getTertiaryDisplayController(adUnit: AdUnit2): FullpageDisplayListener =
        tertiaryDisplayControllers[adUnit] ?: run {
            val adDisplay = FullpageAdDisplayController(bannerControllers2, adUnitResultProcessor, taskExecutorService, appServices, adUnit)
            tertiaryDisplayControllers.putIfAbsent(adUnit, adDisplay) ?: adDisplay
        }

    fun getBannerController(adUnit: AdUnit2): BannerDisplayController =
        bannerControllers[adUnit] ?: run {
            // The choreographer and display state factories are called only on a cache miss, once
            // per built instance, including an instance later dropped after a lost race.
            // ControllerRegistry.getController caches per unit, so repeated builds for one unit
            // get the same storage controller.
            val adDisplay = BannerDisplayControllerImpl(
                adStorageControllerRegistry.getController(adUnit),
                bannerAdDisplayRegistry,
                bannerAdUnitResultProcessor,
                taskExecutorService,
                bannerAdContainerChoreographerFactory.create(adUnit),
                appServices,
                adUnit,
                displayStateControllerFactory.create(adUnit),
                appLifecycleProvider,
            )
            bannerControllers.putIfAbsent(adUnit, adDisplay) ?: adDisplay
        }

    fun getMrecController(adUnit: AdUnit2): MrecAdDisplayController =
        mrecControllers[adUnit] ?: run {
            // Unlike the banner, the MREC controller takes the shared adDisplayRegistry and the
            // general result processor, and it receives the adUnit last.
            val adDisplay = MrecAdDisplayControllerImpl(
                adStorageControllerRegistry.getController(adUnit),
                bannerControllers2,
                adUnitResultProcessor,
                taskExecutorService,
                appServices,
                mrecAdContainerChoreographerFactory.create(adUnit),
                displayStateControllerFactory.create(adUnit),
                adUnit,
            )
            mrecControllers.putIfAbsent(adUnit, adDisplay) ?: adDisplay
        }

    fun getNativeController(adUnit: AdUnit2): NativeAdControl =
        nativeControllers[adUnit] ?: run {
            // Native controllers are built with the same five arguments as the full-page and
            // splash ones.
            val adDisplay = NativeAdController(bannerControllers2, adUnitResultProcessor, taskExecutorService, appServices, adUnit)
            nativeControllers.putIfAbsent(adUnit, adDisplay) ?: adDisplay
        }
}
