package ad.external

import ad.adapter.AdAdapter
import ad.adapter.DefaultAdAdapterProvider
import ad.selection.AdUnitSpec
import ad.selection.MediationType
import adapters.AdListener
import adapters.AdState
import adapters.InitState
import adapters.InterstitialAdapter
import ads.errors.AdLoadErrorReason
import ads.errors.AdRequestError
import ads.errors.AdShowError
import ads.banner.BannerAdAdapter
import ads.mediation.AdType
import ads.mediation.AdUnit2
import ads.mediation.LegislationData
import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import ads.runtime.DefaultAdRegistry
import ads.selection.SelectionContext
import ads.selection.SelectorControllerContext
import ads.selection2.AdSelectorProcessor
import ads.selection2.CommonAdLoader
import app.ads.storage.AdStorageControllerImpl
import ads.runtime.UserTargeting
import app.ads2.AppService
import app.listener.EventListener
import com.elvelin.inventory.api.adsize.AdSize
import com.elvelin.inventory.navidad.o7.config.InventoryConfig
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import json.adapters.MoshiHolder
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import lifecycle2.LifecycleEvent
import lifecycle2.LifecycleEventSink
import okio.Buffer
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import privacy.IbaConsent
import privacy.PrivacyConfiguration
import privacy.PrivacyCheckResult
import privacy.PrivacyRegulation
import privacy.UserDemographics
import stubs.network.StandInNetworkPlugin
import testing.filterSource
import testing.inPlaceExecutor
import testing.recordingShowListener
import testing.requestContext
import testing.testExecutor
import testing.waitFor
import java.lang.reflect.Proxy
import java.util.ServiceLoader

@RunWith(RobolectricTestRunner::class)
class ExternalNetworkPluginTest {

    private val user = object : UserTargeting {
        override fun isAdNetworkAllowed(adNetwork: String) = true
        override fun getConsentStatus() = PrivacyCheckResult.PASSED
        override fun isTrackingAllowed() = true
        override fun getConsentLevel() = PrivacyRegulation.DEFAULT
        override fun getDetails(adNetwork: String) = IbaConsent(true, null, emptyMap())
        override fun getDemographics(adNetwork: String) = UserDemographics(2000, null)
        override val hasPassedAgeGate = PrivacyCheckResult.PASSED
        override val underAgeResult = PrivacyCheckResult.PASSED
        override fun isUserDataValid(adNetwork: String) = true
    }

    /**
     * Shared with AppService; in the first test, initializeSdkFromConfig puts the plug-in's
     * adapter here, and the test reads it back by ad type.
     */
    private val registry = DefaultAdRegistry()

    /**
     * Lifecycle event ids in the order the sink received them; the show-failure test expects
     * exactly one, "adp-ad-show-failed".
     */
    private val events = mutableListOf<String>()
    /**
     * Filled by recordingShowListener with strings such as "clicked" or "failed AD_EXPIRED", one
     * per host callback.
     */
    private val shown = mutableListOf<String>()

    /**
     * Only the user, the registry, inPlaceExecutor and the recording sink are real arguments. Each
     * unused() slot is a proxy that throws UnsupportedOperationException naming the method, so a
     * path that reaches one fails at once.
     */
    private val appService = AppService(
        unused(), unused(), unused(), unused(), user, registry, unused(), inPlaceExecutor, unused(),
        object : LifecycleEventSink { override fun emit(event: LifecycleEvent) { events.add(event.eventId) } },
        unused(),
    )

    /** The host's show listener: it keeps which callbacks arrived. */
    private val listener = recordingShowListener(shown)

    /** The host's config: units whose selector names the plug-in network. */
    private val units = MoshiHolder.converter.fromJsonSource(
        InventoryConfig::class.java,
        Buffer().writeUtf8(
            """{"aUs": [
                {"i": "inter-1", "t": "interstitial", "aSCs": {"hybrid_mediation_01": {"i": "main", "aACs": [
                    {"nI": "standin", "aC": "standin-1", "fI": "DEFAULT", "p": {"id": "slot-4"}}]}}},
                {"i": "banner-1", "t": "banner", "aSCs": {"hybrid_mediation_01": {"i": "main", "aACs": [
                    {"nI": "standin", "aC": "standin-2", "fI": "DEFAULT", "p": {"id": "slot-5"}}]}}},
                {"i": "inter-2", "t": "interstitial", "aSCs": {"hybrid_mediation_01": {"i": "main", "aACs": [
                    {"nI": "standin", "aC": "standin-3", "fI": "DEFAULT", "p": {"id": "slot-6", "showError": "AD_EXPIRED"}}]}}}]}""",
        ),
    )!!.navidAdConfig.adUnits.associateBy { it.id }

    /** The adapter the SDK builds for [spec]'s unit: no plug-in factory is named, so the network factory is the default. */
    private fun adapter(spec: AdUnitSpec): AdAdapter {
        // Adapter filters built over the Robolectric application and the same AppService, so they
        // see the permissive user.
        val filters = filterSource(RuntimeEnvironment.getApplication(), appService)
        // The two nulls fill the bidding and RTB factory slots (named defaultBiddingFactory and
        // rtbAdAdapterFactory in SelectionTest), so only the network factory can build an adapter.
        val provider = DefaultAdAdapterProvider(emptySet(), NetworkAdapterFactory(appService), null, null, filters, appService.lifecycleTelemetry)
        // getValue throws for a unit id that is not in the JSON. single() requires exactly one
        // adapter, which matches the one aACs entry per selector.
        return provider.getSelectorAdapters(units.getValue(spec.adUnit.unitId), spec, MediationType.HYBRID_MEDIATION_01, inPlaceExecutor).single()
    }

    /**
     * LOADED and SHOWN live on the plug-in object and outlast a test, so they are emptied here;
     * otherwise a test's equality checks would also count loads from earlier tests.
     */
    @Before
    fun loadPlugins() {
        StandInNetworkPlugin.LOADED.clear()
        StandInNetworkPlugin.SHOWN.clear()
        // What the SDK start does with the plug-ins on the class path.
        ServiceLoader.load(EventListener::class.java, EventListener::class.java.classLoader).forEach { it.onEvent(appService) }
    }

    /**
     * For example, config("standin") gives sdkId "standin", provider id "standin-1" and placement
     * id "slot-3", which is the map the first test expects in LOADED.
     */
    private fun config(network: String) = NavidAdConfig.AdAdapterConfig(
        sdkId = network, adProviderId = "$network-1", factoryImplementation = "DEFAULT", placement = mapOf("id" to "slot-3"),
    )

    /**
     * One call names a registered plug-in and one names an unknown network. Only the first may
     * reach the plug-in and the registry.
     */
    @Test
    fun aPluginTheHostRegistersIsFoundAndLoads() {
        val context = RuntimeEnvironment.getApplication()

        runBlocking {
            assertTrue(ExternalAdapterCommons.initializeSdkFromConfig(appService, context, config("standin"), AdType.INTERSTITIAL))
            // A network no plug-in registered is skipped.
            assertFalse(ExternalAdapterCommons.initializeSdkFromConfig(appService, context, config("nonet"), AdType.INTERSTITIAL))
        }

        assertEquals(listOf(mapOf("id" to "slot-3")), StandInNetworkPlugin.LOADED)
        // Exactly one interstitial adapter is registered, and it reports "standin".
        assertEquals(listOf("standin"), registry.getAdsByType(AdType.INTERSTITIAL).map { it.getNetworkName() })
    }

    @Test
    fun thePluginsInterstitialAndBannerLoadAndShowThroughTheExternalAdapters() {
        // A created, started and resumed activity, which both show calls need.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val interstitialUnit = AdUnit2("inter-1", AdType.INTERSTITIAL)
        // The cast fails the test if the network factory built a different adapter class for an
        // interstitial unit.
        val interstitial = adapter(AdUnitSpec.BaseSpec(interstitialUnit)) as ExternalInterstitialAdapter
        val bannerUnit = AdUnit2("banner-1", AdType.BANNER)
        val banner = adapter(AdUnitSpec.BannerSpec(bannerUnit, AdSize.Standard))

        interstitial.show(null, activity, requestContext(interstitialUnit))
        banner.show(null, activity, requestContext(bannerUnit))
        // The adapters' loads run on the main looper; idling it runs them here, so the plug-in has
        // recorded loads and shows before attach and createView are called.
        shadowOf(Looper.getMainLooper()).idle()
        interstitial.attach(activity, listener)
        val view = (banner as BannerAdAdapter).createView(listener)

        assertTrue(view is View)
        // The order slot-4 then slot-5 follows the order of the two show calls.
        assertEquals(listOf(mapOf("id" to "slot-4"), mapOf("id" to "slot-5")), StandInNetworkPlugin.LOADED)
        // Every placement that was loaded was also shown.
        assertEquals(StandInNetworkPlugin.LOADED, StandInNetworkPlugin.SHOWN)
        // One click callback for each of the two ads, both sent to the same recording listener.
        assertEquals(listOf("clicked", "clicked"), shown)
    }

    @Test
    fun aLoadTheNetworkReportsReachesTheSelectorsLoader() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val unit = AdUnit2("banner-1", AdType.BANNER)
        // Storage for the banner unit; it is shared by the loader and both places in the selection
        // context.
        val storage = AdStorageControllerImpl(unit)
        val loader = CommonAdLoader(adapter(AdUnitSpec.BannerSpec(unit, AdSize.Standard)), unit, storage, testExecutor(MainScope()))
        val selection = SelectionContext(
            selectorControllerContext = SelectorControllerContext(storage, unit, null, 1L, null),
            adSelectorId = "selector", adStorageController = storage, adType = unit.adType,
        )
        // Written by the loader's thread and polled from the test thread.
        var state: AdSelectorProcessor.LoadState? = null

        // The loader waits on its own thread; the adapter's load runs on the main looper.
        Thread { state = loader.loadAd(selection, null, activity, 0, null, null, null, null) }.start()

        // waitFor polls the lambda until the predicate holds and returns that value, which must be
        // LOADED rather than any other load state.
        assertEquals(AdSelectorProcessor.LoadState.LOADED, waitFor({ state }) { it != null })
    }

    @Test
    fun aShowFailureTheNetworkReportsReachesTheHost() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // inter-2's placement carries "showError": "AD_EXPIRED"; units inter-1 and banner-1 carry
        // no such key.
        val unit = AdUnit2("inter-2", AdType.INTERSTITIAL)
        val interstitial = adapter(AdUnitSpec.BaseSpec(unit)) as ExternalInterstitialAdapter

        interstitial.show(null, activity, requestContext(unit))
        // Runs the queued load on the main looper before attach, as in the load-and-show test.
        shadowOf(Looper.getMainLooper()).idle()
        interstitial.attach(activity, listener)

        // Exactly one callback, the failure with its reason, and no "clicked".
        assertEquals(listOf("failed AD_EXPIRED"), shown)
        // The failure also reaches the lifecycle sink, as exactly one event.
        assertEquals(listOf("adp-ad-show-failed"), events)
    }

    @Test
    fun aNetworkOffForPrivacyIsNotStartedAndReportsItsCode() {
        val errors = mutableListOf<AdRequestError>()
        // Each member that would start or show this network throws AssertionError, so the test
        // fails if the privacy gate lets the call through.
        val offNetwork = object : InterstitialAdapter {
            override val adState = AdState.Idle
            override fun load(context: Context, creativeApi: LegislationData, onInit: (InitState) -> Unit, onPrivacy: (PrivacyConfiguration) -> Unit) =
                throw AssertionError("not started")
            override fun reset() {}
            override suspend fun present(activity: Activity, callback: AdListener) {}
            override fun show(activity: Activity) {}
        }
        // Only load errors are recorded; any other callback is ignored.
        val listener = object : AdListener {
            override fun onAdLoaded(error: AdRequestError) { errors.add(error) }
            override fun onAdFailed(error: AdShowError) {}
            override fun onAdLoaded() {}
            override fun onAdShown() {}
        }

        // The config is built with false for "standin". The trailing block throws, so
        // initializeAndExecute must neither load the adapter nor run that block.
        runBlocking {
            ExternalAdapterCommons.initializeAndExecute(
                RuntimeEnvironment.getApplication(), offNetwork, "standin",
                IbaConsentManager.buildConfig("standin", false, user), user, listener,
            ) { throw AssertionError("not shown") }
        }

        // Exactly one load error, with reason SDK_NOT_INITIALIZED and the code string "9501".
        assertEquals(listOf(AdLoadErrorReason.SDK_NOT_INITIALIZED to "9501"), errors.map { it.adAdapterLoadError to it.errorCode })
    }

    /**
     * java.lang.reflect.Proxy implements interfaces only, so T must be an interface. The proxy
     * also routes toString, equals and hashCode to the handler, so printing one of these
     * collaborators or hashing it throws too.
     */
    private companion object {
        /** A collaborator this path never calls. */
        inline fun <reified T : Any> unused(): T =
            Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
                throw UnsupportedOperationException(method.name)
            } as T
    }
}
