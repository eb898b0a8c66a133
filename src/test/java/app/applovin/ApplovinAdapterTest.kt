/*
 * Builds the SDK's AppService around an in-memory config naming AppLovin for one interstitial
 * unit. Adapters are then created through AdapterFactoryLoader to check that the plain AppLovin
 * and MAX mediation paths load, show and report callbacks. The executor runs tasks inline, but SDK
 * start and MAX loads still need the main looper idled. Two lists collect results: events gets the
 * event ids AppService emits through its LifecycleEventSink, and shown gets the host listener's
 * callbacks. Collaborators the path should not touch are proxies that throw on any call, so an
 * unexpected dependency fails with the method's name.
 */
package app.applovin

import ad.adapter.AdAdapter
import ad.adapter.AdEventListener
import ad.adapter.CreationContext
import ad.kind.AdService
import ad.selection.AdUnitSpec
import ads.banner.BannerAdAdapter
import ads.di.AdapterFactoryLoader
import ads.mediation.AdType
import ads.mediation.AdUnit2
import ads.runtime.DefaultAdRegistry
import ads.runtime.UserTargeting
import android.app.Activity
import android.os.Looper
import app.ads2.AppService
import app.consent.ConsentStateImpl
import app.eagerinit.EagerAdapterInitService
import app.inventory.config.ConfigInput
import app.inventory.config.ConfigRepository
import app.inventory.config.ConfigState
import com.applovin.adview.AppLovinAdView
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinMediationProvider
import com.applovin.sdk.AppLovinSdk
import com.elvelin.inventory.api.adsize.AdSize
import com.elvelin.inventory.navidad.adapters.applovin.ApplovinAdAdapterFactory
import com.elvelin.inventory.navidad.adapters.applovin.mediation.ApplovinMediationFactory
import com.elvelin.inventory.navidad.adapters.s2s.S2SAdAdapterFactory
import com.elvelin.inventory.navidad.adapters.applovin.mediation.ApplovinMediationInterstitialAdapter
import com.elvelin.inventory.navidad.core.common.ExecutionContext
import com.elvelin.inventory.navidad.core.common.TaskCallback
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import com.elvelin.inventory.navidad.o7.config.InventoryConfig
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import json.adapters.MoshiHolder
import kotlinx.coroutines.flow.MutableStateFlow
import okio.Buffer
import kotlinx.coroutines.MainScope
import lifecycle2.LifecycleEvent
import lifecycle2.LifecycleEventSink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testads.TestAdsSettings
import testing.recordingShowListener
import testing.requestContext
import java.lang.reflect.Proxy
import java.util.concurrent.Callable

@RunWith(RobolectricTestRunner::class)
class ApplovinAdapterTest {

    /**
     * Event ids emitted through the LifecycleEventSink given to AppService, in arrival order.
     */
    private val events = mutableListOf<String>()
    /**
     * Callbacks received by the host show listener, in arrival order.
     */
    private val shown = mutableListOf<String>()

    /** Runs every task at once on the calling thread. */
    private val executor = object : TaskExecutor {
        override val scope = MainScope()
        override fun runOnMainThread(task: Runnable) = task.run()
        override fun runOnBackgroundThread(task: Runnable) = task.run()
        override fun runOnIoThread(task: Runnable) = task.run()
        // This does nothing: neither the task nor its callback ever runs, so a path that depends
        // on it never completes in these tests.
        override fun <T> executeWithTimeout(executeTask: Callable<T>, callback: TaskCallback<T>?, timeoutMillis: Long?, context: ExecutionContext?) {}
        override fun shutdown() {}
    }

    /** The config as the SDK reads it from its host: one interstitial unit whose selector names AppLovin. */
    private val inventoryConfig = MoshiHolder.converter.fromJsonSource(
        InventoryConfig::class.java,
        Buffer().writeUtf8(
            """{"aIT": "EAGER", "aUs": [{"i": "inter-1", "t": "interstitial", "aSCs": {"main": {"i": "main", "aACs": [
                {"nI": "applovin", "aC": "applovin-1", "fI": "DEFAULT", "p": {"sdkKey": "stand-in-key", "zoneId": "zone-7"}}]}}}]}""",
        ),
    )!!

    /**
     * Both flows hold the parsed config from the start. Every update or fetch throws, so the
     * config can only come from the in-memory value.
     */
    private val configRepository = object : ConfigRepository {
        override val configFlow = MutableStateFlow<InventoryConfig?>(inventoryConfig)
        override val stateFlow = MutableStateFlow(ConfigState(inventoryConfig))
        override fun updateSource(source: ConfigInput) = throw UnsupportedOperationException()
        override suspend fun fetchRemoteConfig() = throw UnsupportedOperationException()
        override suspend fun fetchCachedConfig() = throw UnsupportedOperationException()
    }

    private val registry = DefaultAdRegistry()

    /**
     * Both test-ads flags are off, so the adapters take their normal path. The lifecycle sink is
     * the only way events reach the events list.
     */
    private val appService = AppService(
        configRepository,
        object : TestAdsSettings { override var isTestAds = false; override var isDebugMode = false },
        ConsentStateImpl(), unused(), unused<UserTargeting>(), registry, unused(), executor, unused(),
        object : LifecycleEventSink { override fun emit(event: LifecycleEvent) { events.add(event.eventId) } },
        unused(),
    )

    /** The host's show listener: it keeps which callbacks arrived. */
    private val listener = recordingShowListener(shown)

    /**
     * getValue throws if the selector "main" is missing, and single() throws unless it holds
     * exactly one adapter config.
     */
    private val config = inventoryConfig.navidAdConfig.adUnits.single().adSelectorConfigs.getValue("main").adAdapterConfigs.single()

    /**
     * Picks the one factory matching "applovin" for the service; single() throws if zero or
     * several match. It then copies the config with factoryImplementation set to the service name,
     * wraps it in a one-adapter selector and creates the adapter. The !! fails the test if the
     * factory declines.
     */
    private fun adapter(spec: AdUnitSpec, service: AdService = AdService.DEFAULT): AdAdapter {
        val factory = AdapterFactoryLoader.createFactories(appService).single { it.isMatchingFactory("applovin", service) }
        val adapterConfig = config.copy(factoryImplementation = service.name)
        val selector = NavidAdConfig.AdSelectorConfig(id = "selector", adAdapterConfigs = listOf(adapterConfig))
        return factory.createAdapter(CreationContext.create(spec, adapterConfig, selector, emptyList()))!!
    }

    /** Runs the main looper until [done] holds (the MAX adapters start their SDK in a coroutine there). */
    private fun idleUntil(done: () -> Boolean) {
        // Polls for up to ten seconds and does not fail on a timeout; the assertions that follow
        // report the failure.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun theConfiguredFactoryStartsTheSdkOnceAndItsAdaptersLoadAndShow() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val factories = AdapterFactoryLoader.createFactories(appService)
        // Of the factory names the loader knows, only the AppLovin ones and the stand-in icon network are here; the others are skipped.
        assertEquals(listOf(S2SAdAdapterFactory::class.java, ApplovinAdAdapterFactory::class.java, ApplovinMediationFactory::class.java), factories.map { it.javaClass })
        // The eager init starts the SDK of every network the config names, once the plug-ins are in.
        EagerAdapterInitService(activity, appService, factories, null, null, null).start()
        // The init is started before the registry completes. The looper then runs until the SDK
        // reports initialized, and one more idle lets the callbacks queued after that run.
        registry.complete()
        val sdk = AppLovinSdk.getInstance(activity)
        idleUntil { sdk.isInitialized }
        shadowOf(Looper.getMainLooper()).idle()

        val interstitialUnit = AdUnit2("inter-1", AdType.INTERSTITIAL)
        val interstitial = adapter(AdUnitSpec.BaseSpec(interstitialUnit)) as ApplovinInterstitialAdapter
        // show() with a null first argument starts the load; because the executor is inline, one
        // looper idle is enough to reach the loaded state. attach() then shows it to the listener.
        interstitial.show(null, activity, requestContext(interstitialUnit))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(interstitial.telemetry.isAdLoaded)
        interstitial.attach(activity, listener)

        val bannerUnit = AdUnit2("banner-1", AdType.BANNER)
        val banner = adapter(AdUnitSpec.BannerSpec(bannerUnit, AdSize.Standard)) as BannerAdAdapter
        banner.show(null, activity, requestContext(bannerUnit))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(banner.telemetry.isAdLoaded)
        assertTrue(banner.createView(listener) is AppLovinAdView)

        // A count of one, after the eager init and two adapters, shows the adapters reused the SDK
        // that had already started.
        assertEquals(1, sdk.initializations)
        assertEquals("stand-in-key", sdk.configuration.sdkKey)
        assertEquals(listOf("clicked", "clicked"), shown)
        // On the plain SDK path each ad reports its shown callback before the show event. The MAX
        // path below orders them differently and adds a revenue event.
        assertEquals(listOf("adp-ad-shown-callback", "adp-ad-show", "adp-ad-shown-callback", "adp-ad-show"), events)
    }

    @Test
    fun theMaxFactorysInterstitialAndBannerLoadAndShowThroughTheMediationSdk() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        val interstitialUnit = AdUnit2("inter-1", AdType.INTERSTITIAL)
        // AdService.TM becomes the factoryImplementation, which yields the mediation adapter. Its
        // load finishes asynchronously, hence idleUntil rather than a single idle.
        val interstitial = adapter(AdUnitSpec.BaseSpec(interstitialUnit), AdService.TM) as ApplovinMediationInterstitialAdapter
        interstitial.show(null, activity, requestContext(interstitialUnit))
        idleUntil { interstitial.telemetry.isAdLoaded }
        interstitial.attach(activity, listener)

        val bannerUnit = AdUnit2("banner-1", AdType.BANNER)
        val banner = adapter(AdUnitSpec.BannerSpec(bannerUnit, AdSize.Standard), AdService.TM) as BannerAdAdapter
        banner.show(null, activity, requestContext(bannerUnit))
        idleUntil { banner.telemetry.isAdLoaded }
        assertTrue(banner.createView(listener) is MaxAdView)

        // The mediation adapters must have set MAX as the SDK's mediation provider.
        assertEquals(AppLovinMediationProvider.MAX, AppLovinSdk.getInstance(activity).configuration.mediationProvider)
        assertEquals(listOf("clicked"), shown)
        assertEquals(listOf("adp-ad-show", "adp-ad-shown-callback", "adp-ad-revenue", "adp-ad-show"), events)
    }

    @Test
    fun anInterstitialShownBeforeItLoadedReportsAShowFailure() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Unit inter-2 is never loaded, so attach() must fail with AD_NOT_READY and report nothing
        // else.
        val interstitial = adapter(AdUnitSpec.BaseSpec(AdUnit2("inter-2", AdType.INTERSTITIAL))) as ApplovinInterstitialAdapter

        interstitial.attach(activity, listener)

        assertEquals(listOf("failed AD_NOT_READY"), shown)
    }

    @Test
    fun aBannerCleanedUpBeforeItsAdArrivesIgnoresTheLateAd() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val bannerUnit = AdUnit2("banner-1", AdType.BANNER)
        // The first banner only brings the SDK up, so the second banner's view is built at once.
        val first = adapter(AdUnitSpec.BannerSpec(bannerUnit, AdSize.Standard)) as BannerAdAdapter
        first.show(null, activity, requestContext(bannerUnit))
        idleUntil { first.telemetry.isAdLoaded }

        // The SDK is up, so the view is built at once and its ad arrives on a later main-thread turn.
        val banner = adapter(AdUnitSpec.BannerSpec(bannerUnit, AdSize.Standard)) as BannerAdAdapter
        banner.show(null, activity, requestContext(bannerUnit))
        // cancel() runs before the looper turns, so the ad that arrives on that turn must be
        // dropped rather than marked as loaded.
        banner.cancel()
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(banner.telemetry.isAdLoaded)
    }

    private companion object {
        /** A collaborator this path never calls. */
        inline fun <reified T : Any> unused(): T =
            Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
                throw UnsupportedOperationException(method.name)
            } as T
    }
}
