/*
 * Builds and caches one ad-unit object per unit id for each ad format, so repeated requests for
 * the same id and format return the same instance. Each getter wraps the id in an AdUnit2 tagged
 * with its AdType. It then asks the selector registry for a loading controller and the display
 * registry for a display or state controller, and passes both into the format's unit class. Banner
 * and MREC units also get the app context, and those two plus interstitial and rewarded get the
 * app scope, main dispatcher and lifecycle telemetry sink.
 */
package ads.registry

import android.content.Context
import ads.banner2.BannerAdUnit
import ads.controller.AdUnitController
import ads.controller.FallbackAdUnitController
import ads.mediation.AdType
import ads.mediation.AdUnit2
import ads.mediation.AppOpenAdWrapper
import ads.mediation.InterstitialAdWrapper
import ads.mediation.MediationBannerAd
import ads.mediation.MrecAdWrapper
import ads.mediation.NativeAdManager
import ads.mediation.NativeAdWrapper
import ads.mediation.RewardedAdWrapper
import ads.mrec2.MrecAdUnit
import app.ads.interstitial.InterstitialAdUnit
import app.ads3.AdUnitController as NativeAdUnitController
import app.ixbenia.IxbeNiaGridAdUnit
import lifecycle2.LifecycleEventSink
import ads.rewarded.RewardedAdUnit
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineDispatcher as m0_2

class AdUnitProvider(
    private val selectorControllerRegistry: AdTypeControllerFactory,
    private val displayControllerRegistry: AdControllerProvider,
    private val appContext: Context,
    private val appScope: CoroutineScope,
    private val mainDispatcher: m0_2,
    private val lifecycleTelemetry: LifecycleEventSink,
) {

    /**
     * Each format has its own map keyed by the raw unit id, so one id used for two formats yields
     * two independent units rather than a clash.
     */
    private val interstitialCache = ConcurrentHashMap<String, InterstitialAdWrapper>()
    private val bannerCache = ConcurrentHashMap<String, MediationBannerAd>()
    private val rewardedCache = ConcurrentHashMap<String, RewardedAdWrapper>()
    private val mrecCache = ConcurrentHashMap<String, MrecAdWrapper>()
    private val nativeCache = ConcurrentHashMap<String, NativeAdManager>()
    private val splashCache = ConcurrentHashMap<String, AppOpenAdWrapper>()
    private val hotSplashCache = ConcurrentHashMap<String, AppOpenAdWrapper>()
    private val ixbeNiaCache = ConcurrentHashMap<String, NativeAdWrapper>()

    /**
     * A unit is built only on a cache miss; if two threads miss at once, getOrPut on a concurrent
     * map may run the builder twice but stores and returns a single result.
     */
    fun getBanner(unitId: String): MediationBannerAd {
        return bannerCache.getOrPut(unitId) {
            val adUnit = AdUnit2(unitId, AdType.BANNER)
            // Banner and rewarded are the only getters that call the selector registry's create
            // methods; every other format goes through getController.
            val selector = selectorControllerRegistry.createBannerController(adUnit)
            val controller = displayControllerRegistry.getBannerController(adUnit)
            BannerAdUnit(adUnit, selector, controller, appContext, appScope, mainDispatcher, lifecycleTelemetry)
        }
    }

    fun getMrec(unitId: String): MrecAdWrapper {
        return mrecCache.getOrPut(unitId) {
            val adUnit = AdUnit2(unitId, AdType.MREC)
            val selector = selectorControllerRegistry.getController(adUnit)
            val controller = displayControllerRegistry.getMrecController(adUnit)
            MrecAdUnit(adUnit, selector, controller, appContext, appScope, mainDispatcher, lifecycleTelemetry)
        }
    }

    fun getInterstitial(unitId: String): InterstitialAdWrapper {
        return interstitialCache.getOrPut(unitId) {
            val adUnit = AdUnit2(unitId, AdType.INTERSTITIAL)
            val selectorController = selectorControllerRegistry.getController(adUnit)
            // Interstitial, rewarded and grid units draw on the primary, tertiary and secondary
            // display controllers respectively, so changing which one a format uses changes the
            // shared controller it is paired with.
            val controller = displayControllerRegistry.getPrimaryDisplayController(adUnit)
            InterstitialAdUnit(adUnit, selectorController, controller, appScope, mainDispatcher, lifecycleTelemetry)
        }
    }

    fun getRewarded(unitId: String): RewardedAdWrapper {
        return rewardedCache.getOrPut(unitId) {
            val adUnit = AdUnit2(unitId, AdType.REWARDED)
            val selectorController = selectorControllerRegistry.createRewardedController(adUnit)
            val controller = displayControllerRegistry.getTertiaryDisplayController(adUnit)
            RewardedAdUnit(adUnit, selectorController, controller, appScope, mainDispatcher, lifecycleTelemetry)
        }
    }

    fun getNative(unitId: String): NativeAdManager {
        return nativeCache.getOrPut(unitId) {
            val adUnit = AdUnit2(unitId, AdType.NATIVE)
            val selectorController = selectorControllerRegistry.getController(adUnit)
            val controller = displayControllerRegistry.getNativeController(adUnit)
            NativeAdUnitController(adUnit, selectorController, controller)
        }
    }

    fun getSplash(unitId: String): AppOpenAdWrapper {
        // Splash and hot splash both return AppOpenAdWrapper, but they use separate maps, AdTypes,
        // state controllers and unit classes, so the same id produces two distinct objects.
        return splashCache.getOrPut(unitId) {
            val adUnit = AdUnit2(unitId, AdType.SPLASH)
            val selectorController = selectorControllerRegistry.getController(adUnit)
            // Splash takes the primary state controller while hot splash takes the secondary one.
            val controller = displayControllerRegistry.getPrimaryStateController(adUnit)
            FallbackAdUnitController(adUnit, selectorController, controller)
        }
    }


    fun getHotSplash(unitId: String): AppOpenAdWrapper {
        return hotSplashCache.getOrPut(unitId) {
            val adUnit = AdUnit2(unitId, AdType.HOT_SPLASH)
            val loader = selectorControllerRegistry.getController(adUnit)
            val displayController = displayControllerRegistry.getSecondaryStateController(adUnit)
            AdUnitController(adUnit, loader, displayController)
        }
    }

    fun getIxbeNiaGrid(unitId: String): NativeAdWrapper {
        return ixbeNiaCache.getOrPut(unitId) {
            // The grid unit is tagged GAME_WALL_GRID and cached apart from native units, even
            // though both are built from native-style wrappers.
            val adUnit = AdUnit2(unitId, AdType.GAME_WALL_GRID)
            val selectorController = selectorControllerRegistry.getController(adUnit)
            val controller = displayControllerRegistry.getSecondaryDisplayController(adUnit)
            IxbeNiaGridAdUnit(adUnit, selectorController, controller)
        }
    }
}
