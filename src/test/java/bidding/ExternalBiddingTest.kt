/*
 * Runs the external header-bidding rewarded adapter end to end under Robolectric. The test builds
 * an AppService, and ExternalBiddingAdAdapterFactory makes the adapter from a config whose ext
 * carries the RTB payload. RtbTokenGenerator collects the adapter's token, and RtbProxy posts the
 * bid request to the test server and returns the bid. The adapter then loads and shows that bid
 * through StandInNetworkPlugin. The tests share the server, the static recording lists of
 * StandInNetworkPlugin and the default trust set by StandInTrust, which @After restores; the
 * second test covers a network whose createAd returns null.
 */
package bidding

import ad.adapter.CreationContext
import ad.kind.AdService
import ad.selection.AdUnitSpec
import ad.selection.RtbTokenGenerator
import adapters.AdNetwork
import ads.mediation.AdType
import ads.mediation.AdUnit2
import ads.runtime.DefaultAdRegistry
import ads.runtime.DefaultUserTargeting
import ads.runtime.FixedEnvironmentProvider
import ads.runtime.PersistenceService
import ads.selection2.AdSelectorProcessor
import android.app.Activity
import android.content.Context
import app.ads2.AppService
import app.consent.ConsentStateImpl
import app.device.AdvertisingIdInfo
import app.device.AdvertisingInfoProvider
import app.listener.EventListener
import app.rtb.RtbProxy
import app.rtb.creative.CreativeSize
import app.rtb.notification.RtbBidService
import app.rtb.params.RtbParameterProvider
import app.user.UserProfileStore
import bidding.external.ExternalBiddingRewardedAdapter
import com.elvelin.inventory.navidad.adapters.bidding.ExternalBiddingAdAdapterFactory
import com.elvelin.inventory.navidad.adapters.rtb.communication.dto.RtbRequest
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbAdapterPayload
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbBidderPayload
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import com.squareup.moshi.Moshi
import java.util.ServiceLoader
import kotlinx.coroutines.runBlocking
import navidad.runtime.NavidadRuntime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StandInServer
import stubs.network.StandInNetworkPlugin
import testing.StandInTrust
import testing.inPlaceExecutor
import testing.recordingShowListener
import testing.requestContext
import testing.unused
import testing.waitFor
import testing.noEvents
import testing.contextGraph

/**
 * JUnit makes a new instance for each test method, so each test gets its own server, AppService
 * and recorded list.
 */
@RunWith(RobolectricTestRunner::class)
class ExternalBiddingTest {

    /**
     * This one Robolectric application context feeds the runtime graph, the edited package info
     * and the bid preload.
     */
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The server starts as the instance is built, and stopServer closes it after each test.
     */
    private val server = StandInServer.start()
    /**
     * recordingShowListener fills this list, and the first test expects it to end as exactly
     * ["clicked"].
     */
    private val shown = mutableListOf<String>()

    /**
     * Arguments are positional, and several come from unused(). Only the persistence service and
     * the advertising-info provider give real answers.
     */
    private val appService = AppService(
        unused(), unused(), ConsentStateImpl(), object : PersistenceService {
            // Initialisation is a no-op, so nothing is read from storage.
            override fun initialize(context: Context, felisConfig: consent.ConsentStore, environmentInfo: AdvertisingInfoProvider) {}
            // The country code is fixed to "SI" for any code that asks for it.
            override suspend fun getUserCountryCode() = "SI"
        },
        DefaultUserTargeting(), DefaultAdRegistry(), FixedEnvironmentProvider(object : AdvertisingInfoProvider by unused() {
            // The provider reports ad id "ad-id-1" and false as the second field.
            override fun getCachedAdvertisingIdInfo() = AdvertisingIdInfo("ad-id-1", false)
        }),
        inPlaceExecutor, UserProfileStore(), noEvents, unused(),
    )

    /**
     * Initialisers run in declaration order, so this block runs after appService is built and
     * before payload reads server.url.
     */
    init {
        // The bid request goes over HTTPS to the stand-in, so its certificate is made the default trust.
        StandInTrust.trust()
        // The runtime graph is global, so each test instance replaces the one set before it.
        NavidadRuntime.setGraph(contextGraph(context))
        // The package info held by Robolectric is changed in place, so the app reports version
        // name "4.2".
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).versionName = "4.2"
        context.applicationInfo.nonLocalizedLabel = "Stand-in Game"
    }

    /** The unit's header-bidding config: the stand-in network renders the bids of its own bidder. */
    private val payload = RtbAdapterPayload(
        isTestMode = false, hbValidPeriodSeconds = 30, openRtbRequest = RtbRequest(), isOmEnabled = false, serverUrl = server.url("/rtb/bid"),
        bidders = mapOf("standin" to RtbBidderPayload(networkId = "standin", rendererIds = listOf("standin-hb"))),
    )

    /**
     * Restoring trust here keeps the test certificate from staying the default trust for later
     * test classes.
     */
    @After
    fun stopServer() {
        server.close()
        StandInTrust.restore()
    }

    @Test
    fun aHeaderBiddingAdapterGivesItsTokenToTheBidAndLoadsAndShowsTheWinningBid() {
        // setup() takes the activity through create, start and resume before the adapter gets it.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // These lists are static and would keep entries from earlier tests, so the assertions
        // below could only count this test's loads, shows and markups once they are cleared.
        listOf(StandInNetworkPlugin.LOADED, StandInNetworkPlugin.SHOWN, StandInNetworkPlugin.MARKUPS).forEach { it.clear() }
        // Every EventListener found by ServiceLoader gets appService before the adapter is
        // created.
        ServiceLoader.load(EventListener::class.java, EventListener::class.java.classLoader).forEach { it.onEvent(appService) }
        val unit = AdUnit2("rewarded-1", AdType.REWARDED)
        // Network "standin" with id "standin-hb" and type "HB" uses placement id "slot-7", and its
        // token "token-slot-7" is checked in the bid request.
        val config = NavidAdConfig.AdAdapterConfig("standin", "standin-hb", "HB", placement = mapOf("id" to "slot-7"), ext = payload)
        val creation = CreationContext.create(AdUnitSpec.RewardedSpec(unit), config, NavidAdConfig.AdSelectorConfig("main"), emptyList())
        // The cast throws ClassCastException if the factory returns any other adapter type.
        val adapter = ExternalBiddingAdAdapterFactory(appService).createAdapter(creation) as ExternalBiddingRewardedAdapter
        // Only adAdapter and adUnit get real values; every other member delegates to unused().
        val processor = object : AdSelectorProcessor by unused() {
            override val adAdapter = adapter
            override val adUnit = unit
        }

        // getRtbImpressionExtension suspends, so runBlocking waits for the token map that is then
        // passed to RtbParameterProvider.
        val tokens = runBlocking { RtbTokenGenerator().getRtbImpressionExtension(activity, processor, listOf(adapter), emptyMap()) }
        // preload sends the bid request to payload.serverUrl and returns the bid that show
        // receives inside the request context.
        val bid = RtbProxy(RtbBidService(appService), payload.serverUrl).preload(
            context, AdType.REWARDED, "standin", payload, CreativeSize(320, 480), "standin-hb", AdService.HB_LOADER,
            RtbParameterProvider(appService, "standin", false, tokens, 1.0, null), null,
        )
        adapter.show(null, activity, requestContext(unit, listOf(bid)))
        // The test blocks until the plugin has recorded two loads before it attaches the listener.
        waitFor({ StandInNetworkPlugin.LOADED.size }) { it == 2 }
        adapter.attach(activity, recordingShowListener(shown))

        // Moshi reads the last request body as a plain Map, so the nested values are cast by hand.
        val request = Moshi.Builder().build().adapter(Map::class.java).fromJson(server.bidRequests().last()) as Map<*, *>
        // The request must carry a single impression whose ext maps bidder "standin" to the token
        // made from slot-7.
        assertEquals(mapOf("standin" to "token-slot-7"), ((request["imp"] as List<*>).single() as Map<*, *>)["ext"])
        // The plugin received exactly the markup of the won bid.
        assertEquals(listOf(bid.adMarkup), StandInNetworkPlugin.MARKUPS)
        // The plugin shows once, with the placement map from the config.
        assertEquals(listOf(mapOf("id" to "slot-7")), StandInNetworkPlugin.SHOWN)
        assertEquals(listOf("clicked"), shown)
    }

    /**
     * The network is registered on the same appService the factory reads.
     */
    @Test
    fun aNetworkThatCreatesNoProxyGivesNoAdapter() {
        appService.adProviderService.registerAd("noproxy", AdType.REWARDED, "HB", object : AdNetwork {
            // As a network written in Java may: its createAd hands back null.
            override fun createAd(placements: Map<String, String>, payload: Map<String, Any>, isIba: Boolean, serverUrl: String?) =
                javaNull<adapters.AdAdapter>()
            override fun getNetworkName() = "noproxy"
            override fun getVersion() = "1"
            override fun isReady() = true
        })
        // The config has no placement, and its ext is the same payload as in the first test.
        val config = NavidAdConfig.AdAdapterConfig("noproxy", "noproxy-hb", "HB", ext = payload)
        val creation = CreationContext.create(
            AdUnitSpec.RewardedSpec(AdUnit2("rewarded-1", AdType.REWARDED)), config, NavidAdConfig.AdSelectorConfig("main"), emptyList(),
        )

        // The factory answers the null ad with a null adapter rather than an exception.
        assertNull(ExternalBiddingAdAdapterFactory(appService).createAdapter(creation))
    }

    /** A null where Kotlin's type says none, as Java code can return. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> javaNull(): T = null as T
}
