/*
 * Wires one banner unit end to end and checks what the host sees. The config repository serves a
 * one-unit config. The adapter provider builds TestBanner adapters, which fill or fail according
 * to `fills`. The controller registry and renderer build the storage and display controllers. The
 * selector runs selection into the storage controller that the display side reads. BannerAdUnit
 * joins these to the activity. The listener records into `heard`, which tests poll through
 * waitFor. Each test sets the shared `fills` and `started` flags before its first load, because
 * adapters and the foreground state read them only when asked.
 */
package ads.banner

import ad.adapter.CreationContext
import ad.adapter.DefaultAdAdapterProvider
import ad.kind.AdService
import ad.selection.AdProcessorFactory
import ad.selection.AdSelectorFactory
import ad.selection.DefaultSelectorProvider
import ad.selection.MediationType
import ad.selection.StopConditionFactory
import adapter.filter.adapterFilterContext
import ads.banner2.BannerAdSelectorController
import ads.banner2.BannerAdStorageController
import ads.banner2.BannerAdUnit
import ads.cache2.AdCacheManager
import ads.cache2.YieldOptimizerFactory
import ads.di.AdControllerRegistryModule
import ads.di.AdStorageModule
import ads.di.RendererModule
import ads.errors.AdLoadErrorReason
import ads.errors.AdRequestError
import ads.events.AdEventTracker
import ads.mediation.AdType
import ads.mediation.AdUnit2
import ads.mrec2.ClosedAdEventReporter
import ads.pricing.SharedPrefsPriceStore
import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import app.R
import app.ads.storage.AdStorageControllerImpl
import app.ads2.AppService
import app.display.DisplayStateController
import app.display.RunningFlag
import app.errors.Result
import app.inventory.config.ConfigInput
import app.inventory.config.ConfigRepository
import app.inventory.config.ConfigState
import app.rtb.notification.NotificationSender
import app.safearea.SafeAreaStoreImpl
import com.elvelin.inventory.navidad.ads.banners.ui.BannerAdContainerChoreographerImpl
import com.elvelin.inventory.navidad.ads.mrec.ui.MrecAdContainerChoreographer
import com.elvelin.inventory.navidad.core.common.ForegroundState
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import com.elvelin.inventory.navidad.o7.config.AdAdapterConfig
import com.elvelin.inventory.navidad.o7.config.AdSelectorConfig
import com.elvelin.inventory.navidad.o7.config.AdUnit
import com.elvelin.inventory.navidad.o7.config.InventoryConfig
import com.elvelin.inventory.navidad.o7.config.StopCondition
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.BannerAdListener
import com.elvelin.sirius.api.LoadError
import connectivity.ConnectivityObserverImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import lifecycle.ProcessLifecycleSource
import mediation.BaseAdapterFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.filterSource
import testing.inPlaceExecutor
import testing.noConsentUser
import testing.unused
import testing.waitFor
import kotlin.time.Duration.Companion.seconds
import testing.noEvents

/**
 * A banner unit joined as the graph joins it (storage and display registries, the display controller from the
 * controller provider, a real selection): a fill is shown in the unit's container, the next fill takes its place
 * once the reload interval (1 s) runs out, and hide hides the container; a no-fill reaches the host as a load error.
 */
@RunWith(RobolectricTestRunner::class)
class BannerDisplayTest {

    private val context = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val unit = AdUnit2("banner-1", AdType.BANNER)
    private val sink = noEvents
    /**
     * Read by every TestBanner at prepare time: true calls invokeAdLoaded, false reports a NO_FILL
     * request error, so a flip affects only adapters prepared afterwards.
     */
    private var fills = true
    /**
     * Read on each access through foreground.isStarted, so setting it mid-test changes what the
     * selector sees on its next check.
     */
    private var started = true

    /**
     * Both fetches return the same config. Its one unit's displayName equals unit.unitId, and its
     * single adapter config names provider "test" with factory "DEFAULT", which is what the
     * adapter factory below declares. With the 1 s reload interval, the next fill can replace a
     * shown banner within the test's waits.
     */
    private val configService = object : ConfigRepository {
        private val config = Result.Success(
            InventoryConfig(
                serializedConfigAdUnits = listOf(
                    AdUnit(
                        adSelectorConfigs = mapOf(
                            MediationType.HYBRID_MEDIATION_01.systemName to AdSelectorConfig(
                                adAdapterConfig = listOf(AdAdapterConfig(acAdProviderId = "test", ext = null, acFactoryImplementation = "DEFAULT", acSDKId = "test")),
                                adStopCondition = listOf(StopCondition.FINITE_ITERATION),
                                adapterLoadTimeout = 1.seconds, bannerReloadInterval = 1.seconds,
                            ),
                        ),
                        displayName = unit.unitId, type = "banner",
                    ),
                ),
            ),
        )
        // Starts at null and is never set here, so the config reaches the service only through the
        // fetch methods.
        override val configFlow = MutableStateFlow<InventoryConfig?>(null)
        override val stateFlow get() = unused<StateFlow<ConfigState>>()
        override fun updateSource(source: ConfigInput) {}
        override suspend fun fetchRemoteConfig() = config
        override suspend fun fetchCachedConfig() = config
    }

    /** Display work and adapter loads go to the main looper, which the test idles; launches go to a pool; the rest runs in place. */
    private val executor = object : TaskExecutor by inPlaceExecutor {
        override val scope = CoroutineScope(Dispatchers.Default)
        override fun runOnBackgroundThread(task: Runnable) {
            // Posting to the main looper means these tasks run only when Robolectric's main looper
            // is idled, not on the calling thread.
            Handler(Looper.getMainLooper()).post(task)
        }
        // Main-thread work goes to the same queue as background work, so both run in the order
        // they were posted.
        override fun runOnMainThread(task: Runnable) = runOnBackgroundThread(task)
    }
    /**
     * Only the config repository, consent user, executor, event sink and safe-area store are real
     * here; every other slot is filled with unused().
     */
    private val appService = AppService(
        configService, unused(), unused(), unused(), noConsentUser, unused(), unused(), executor, unused(), sink, SafeAreaStoreImpl(),
    )
    private val foreground = object : ForegroundState {
        override val isStarted get() = started
        // No lifecycle transitions are ever emitted, so an app start has to be signalled by
        // calling selector.onAppStart directly.
        override val lifecycleEvents = emptyFlow<androidx.lifecycle.Lifecycle.Event>()
    }

    /**
     * Every view created by createAdView, in creation order, so tests can match the shown view by
     * index: the first fill is views[0] and the next is views[1].
     */
    private val views = mutableListOf<View>()

    /**
     * The cast requires a banner creation context; any other kind would throw ClassCastException
     * when the adapter is built.
     */
    private inner class TestBanner(creationContext: CreationContext) :
        BaseBannerAd(creationContext as CreationContext.Banner, appService, AdEventTracker(appService)) {
        override val adapterInfo get() = adapterFilterContext { setProviderNetwork("test") }
        override fun onPrepareAd(activity: Activity) {
            if (fills) invokeAdLoaded() else invokeAdLoadFailed(AdRequestError(AdLoadErrorReason.NO_FILL, "no fill"))
        }
        // Each call creates a fresh view, so two fills give two distinct views that tests can tell
        // apart by identity.
        override fun createAdView() = View(activity).also { views.add(it) }
        override fun cleanupAdapter() {}
    }

    /**
     * The only factory serves network "test" with the DEFAULT implementation. Default, bidding and
     * RTB factories are null, so adapters for this config come from this factory.
     */
    private val adapterProvider = DefaultAdAdapterProvider(
        factories = setOf(object : BaseAdapterFactory() {
            override val adNetworkId = "test"
            override val factoryImplementations = setOf(AdService.DEFAULT)
            override fun createAdapter(creationContext: CreationContext) = TestBanner(creationContext)
        }),
        defaultFactory = null, defaultBiddingFactory = null, rtbAdAdapterFactory = null,
        filterFactory = filterSource(context, appService), lifecycleTelemetry = sink,
    )

    private val connectivity = ConnectivityObserverImpl(context, ProcessLifecycleSource(), MainScope(), Dispatchers.Default)
    /**
     * The registry builds storage, banner-storage and closed-ad reporters per unit. The selector
     * and the display side both draw on this one registry, which is how a stored fill reaches the
     * display.
     */
    private val registry = AdControllerRegistryModule.createAdControllerRegistry(
        { AdStorageControllerImpl(it) },
        object : BannerAdStorageController.Factory {
            override fun create(adUnit: AdUnit2) = BannerAdStorageController(appService, connectivity, adUnit)
        },
        object : ClosedAdEventReporter.Factory {
            override fun create(adUnit: AdUnit2) = ClosedAdEventReporter(appService, adUnit)
        },
    )

    /**
     * The display and result-processor registries are made from the same registry. Display state
     * and the container choreographers are built per unit by the factories given here.
     */
    private val controllers = RendererModule.createAdRenderer(
        AdStorageModule.createAdDisplayRegistry(registry), AdStorageModule.createAdUnitResultProcessor(registry), registry,
        executor, appService, object : DisplayStateController.Factory {
            override fun create(adUnit: AdUnit2) = DisplayStateController(adUnit)
        },
        AdStorageModule.createBannerAdDisplayRegistry(registry), AdStorageModule.createBannerAdUnitResultProcessor(registry),
        object : BannerAdContainerChoreographerImpl.BannerAdContainerChoreographerFactory {
            override fun create(adUnit: AdUnit2) = BannerAdContainerChoreographerImpl(adUnit, appService)
        },
        object : MrecAdContainerChoreographer.MrecAdContainerChoreographerFactory {
            override fun create(adUnit: AdUnit2) = MrecAdContainerChoreographer(adUnit)
        },
        foreground,
    )

    /**
     * Selection stores its results in registry.getController(unit), the same storage the banner
     * display controller reads. It shares the executor and the foreground state with the rest of
     * the graph.
     */
    private val selector = BannerAdSelectorController(
        adapterProvider,
        DefaultSelectorProvider(
            AdSelectorFactory(registry, NotificationSender(), adapterProvider), StopConditionFactory(foreground), AdProcessorFactory(registry),
        ),
        registry.getController(unit), executor, appService, RunningFlag(), foreground, unit,
        AdCacheManager(adapterProvider, YieldOptimizerFactory(SharedPrefsPriceStore(context)), executor, foreground, sink),
    )

    /**
     * The display controller comes from controllers.getBannerController(unit). The first test
     * asserts that this call hands out the same instance each time.
     */
    private val banner = BannerAdUnit(
        unit,
        selector,
        controllers.getBannerController(unit), activity, CoroutineScope(Dispatchers.Default), Dispatchers.Unconfined, sink,
    )

    /**
     * Written from listener callbacks that may arrive on the Default scope's threads, and read by
     * the test thread, so every access is synchronized.
     */
    private val heard = mutableListOf<String>()

    init {
        banner.listener = object : BannerAdListener {
            override fun onBannerAdLoaded(adInfo: AdInfo) { synchronized(heard) { heard.add("loaded") } }
            override fun onBannerAdLoadFailed(error: LoadError) { synchronized(heard) { heard.add("failed $error") } }
        }
    }

    /**
     * Returns a snapshot copy once at least `count` callbacks are recorded, so the returned list
     * cannot change while it is being asserted.
     */
    private fun heard(count: Int) = waitFor({ synchronized(heard) { heard.toList() } }) { it.size >= count }

    private fun shownView(): View? =
        (banner.adView as ViewGroup).getChildAt(0)?.findViewById<ViewGroup>(R.id.internal_ad_view)?.getChildAt(0)

    @Test
    fun aFillIsShownInTheUnitsContainerReplacedByTheNextFillAfterTheReloadIntervalAndHidden() {
        // Attaches the unit's container to the activity window before anything is shown in it.
        activity.setContentView(banner.adView)
        banner.load(activity)
        heard(1)

        banner.show(activity)
        val first = waitFor({ shownView() }) { it != null }
        // Exactly one adapter view exists at this point, and it must be the one shown.
        assertSame(views.single(), first)

        // A second load yields a second fill. It takes the shown place only after the reload
        // interval, so the wait below polls until the view differs from `first`.
        banner.load(activity)
        assertEquals(listOf("loaded", "loaded"), heard(2))
        val next = waitFor({ shownView() }) { it !== first }
        assertSame(views[1], next)

        banner.hide()
        // Runs the hide work posted to the main looper before the container is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, (banner.adView as ViewGroup).childCount)
        // The provider hands out one display controller per unit.
        assertSame(controllers.getBannerController(unit), controllers.getBannerController(unit))
    }

    @Test
    fun aShowBeforeTheFirstFillShowsThatFillOnceItIsLoaded() {
        activity.setContentView(banner.adView)
        // Shows before anything is loaded. The show must be kept and honoured once the fill
        // arrives, rather than dropped.
        banner.show(activity)
        banner.load(activity)
        heard(1)

        val shown = waitFor({ shownView() }) { it != null }
        assertSame(views.single(), shown)
    }

    @Test
    fun aNoFillReachesTheHostListenerAsALoadError() {
        // Makes the adapter fail with NO_FILL, which should surface as the host-facing
        // LoadError.NO_FILL.
        fills = false

        banner.load(activity)

        assertEquals(listOf("failed ${LoadError.NO_FILL}"), heard(1))
    }

    @Test
    fun aLoadBeforeTheAppStartsWaitsForTheStartInsteadOfEndingInterrupted() {
        // The load starts while the app is not started.
        started = false

        banner.load(activity)
        // Gives selection time to find the app not started; it must wait rather than finish with a
        // failure.
        Thread.sleep(500)
        started = true
        // Flipping the flag alone is not signalled, because no lifecycle events flow. The selector
        // is told of the start directly, and the load should then end in exactly one "loaded".
        selector.onAppStart()

        assertEquals(listOf("loaded"), heard(1))
    }
}
