package ad.adapter

import ad.kind.AdService
import ad.selection.AdUnitSpec
import ad.selection.MediationType
import adapter.filter.AdapterFilterContext
import adapter.filter.adapterFilterContext
import ads.events.AdEventTracker
import ads.mediation.AdType
import ads.mediation.AdUnit2
import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import app.ads2.AppService
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import lifecycle2.LifecycleEvent
import lifecycle2.LifecycleEventSink
import mediation.BaseAdapterFactory
import navidad.runtime.NavidadRuntime
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.filterSource
import testing.noConsentUser
import testing.unused
import testing.contextGraph

@RunWith(RobolectricTestRunner::class)
class DefaultAdAdapterProviderTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<LifecycleEvent>()

    private val appService = AppService(
        unused(), unused(), unused(), unused(), noConsentUser, unused(), unused(), unused(), unused(), unused(), unused(),
    )

    /** A network adapter that has reached its load cap (3 of 3); a child-directed one reports that reason, as such networks do. */
    private class NetworkAdapter(creationContext: CreationContext, appService: AppService, private val childDirected: Boolean) :
        BaseAdAdapter(creationContext, appService, AdEventTracker(appService)) {
        override val adapterInfo: AdapterFilterContext
            get() = adapterFilterContext {
                setProviderNetwork(dataCollector.common.adNetworkName)
                setAdUnit(dataCollector.common.adUnit.unitId)
                setLoadCount(3)
                setMaxCap(3)
            }

        override fun getFilterReason() = if (childDirected) AdAdapter.AdapterFilterReason.CHILD_DIRECTED else null
        override fun onPrepareAd(activity: Activity) {}
        override fun cleanupAdapter() {}
    }

    private inner class NetworkFactory(override val adNetworkId: String, private val childDirected: Boolean = false) :
        BaseAdapterFactory() {
        override val factoryImplementations = setOf(AdService.DEFAULT)
        override fun createAdapter(creationContext: CreationContext) = NetworkAdapter(creationContext, appService, childDirected)
    }

    private fun provider() = DefaultAdAdapterProvider(
        factories = setOf(NetworkFactory("testnet"), NetworkFactory("kidnet", childDirected = true)),
        defaultFactory = null,
        defaultBiddingFactory = null,
        rtbAdAdapterFactory = null,
        filterFactory = filterSource(context, appService),
        lifecycleTelemetry = object : LifecycleEventSink {
            override fun emit(event: LifecycleEvent) { events.add(event) }
        },
    )

    private fun adapters(vararg configs: NavidAdConfig.AdAdapterConfig): List<AdAdapter> {
        val selector = NavidAdConfig.AdSelectorConfig(id = "selector", adAdapterConfigs = configs.toList())
        val unitConfig = NavidAdConfig.AdUnitConfig(
            "banner-1", AdType.BANNER, NavidAdConfig.DisplayStrategyConfig("strategy"),
            mapOf(MediationType.DYNAMIC_MEDIATION_01.systemName to selector), 5, true,
        )
        return provider().getSelectorAdapters(unitConfig, AdUnitSpec.BaseSpec(unit), MediationType.DYNAMIC_MEDIATION_01, unused())
    }

    private fun config(id: String, network: String, implementation: String = "DEFAULT", filters: List<String> = emptyList()) =
        NavidAdConfig.AdAdapterConfig(sdkId = network, adProviderId = id, factoryImplementation = implementation, filterList = filters)

    @Test
    fun buildsEachAdapterThroughItsFactoryAndReportsTheOnesItDrops() {
        val built = adapters(
            config("alpha", "testnet"),
            config("beta", "TestNet", implementation = "NOT_A_KIND"),
            config("kid", "kidnet"),
            config("ghost", "nonet"),
        )

        // An unknown implementation name counts as DEFAULT; a network with no factory and no default factory is skipped.
        assertEquals(listOf("alpha", "beta"), built.map { it.adapterName })
        assertEquals(
            listOf(Triple("int-ad-request-filtered", "kid", "child-directed")),
            events.map { Triple(it.eventId, it.adAdapterId, it.data?.filterReason) },
        )
        assertEquals("banner-1", events.single().adUnit)
    }

    @Test
    fun theConfiguredFiltersRejectAnAdapterWithTheirReason() {
        NavidadRuntime.setGraph(contextGraph(context))
        context.getSharedPreferences("navidad_debug", Context.MODE_PRIVATE).edit()
            .putBoolean("o7debug_sdk_filter_mode_banner-1_testnet", true).commit()
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(manager).setDefaultNetworkActive(false)
        shadowOf(manager).setActiveNetworkInfo(null)

        val built = adapters(
            config("age", "testnet", filters = listOf("OVER_AGE_FILTER")),
            // The user's under-age check is unknown: only the unknown-or-under-age filter drops them.
            config("under-age", "testnet", filters = listOf("UNDER_AGE_FILTER")),
            config("unknown-age", "testnet", filters = listOf("UNKNOWN_OR_UNDER_AGE_FILTER")),
            config("iba", "testnet", filters = listOf("IBA_FILTER")),
            config("offline", "testnet", filters = listOf("CONNECTION_FILTER")),
            config("cap", "testnet", filters = listOf("HAS_CAP")),
            config("test-sdk", "testnet", filters = listOf("TEST_SDK_FILTER")),
            // HB data is not a filter that config can switch on.
            config("free", "testnet", filters = listOf("HB_DATA_FILTER")),
        )

        assertEquals(
            mapOf(
                "age" to "over-age-failed",
                "under-age" to null,
                "unknown-age" to "unknown-or-under-age-failed",
                "iba" to "no-consent",
                "offline" to "no-connection",
                "cap" to "load-cap-reached",
                "test-sdk" to "test-sdk-verified",
                "free" to null,
            ),
            built.associate { it.adapterName to it.createLoaderResult(unit)?.reason },
        )
    }

    private companion object {
        val unit = AdUnit2("banner-1", AdType.BANNER)
    }
}
