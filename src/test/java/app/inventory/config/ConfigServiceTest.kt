package app.inventory.config

import ads.mediation.AdType
import ads.runtime.NetworkingServiceImpl
import android.content.Context
import app.config.fetch.ConfigFetcherImpl
import app.device.AdvertisingInfoProvider
import app.errors.ConfigError
import app.errors.errorOrNull
import app.networking.ExternalNetworkingServiceImpl
import app.networking.RestApi
import config.scheduling.ConfigScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import net.quameren.ConfigUrlInterceptor
import network.baseurl.BaseUrlCursorImpl
import network.baseurl.BaseUrlStore
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Retrofit
import storage.FileConfigPersistence
import storage.PrefsVariantStore
import stubs.StandInServer
import java.lang.reflect.Proxy
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.time.Duration

@RunWith(RobolectricTestRunner::class)
class ConfigServiceTest {

    /**
     * JUnit builds a new instance for each test, so each test gets a fresh server, which tearDown
     * closes.
     */
    private val server = StandInServer.start()
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A dynamic proxy: getSessionId answers "session-1", and every other method answers "1.0"
     * whatever its name.
     */
    private val env = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AdvertisingInfoProvider::class.java)) { _, m, _ ->
        if (m.name == "getSessionId") "session-1" else "1.0"
    } as AdvertisingInfoProvider
    /**
     * The service calls the scheduler from its own coroutine, so a thread-safe queue lets the test
     * thread block until the call arrives.
     */
    private val scheduled = LinkedBlockingQueue<String>()
    private val scheduler = object : ConfigScheduler {
        override fun schedulePeriodicRefresh(context: Context, lastFetchEpochMs: Long, refreshInterval: Duration) {
            // Duration's toString gives one hour as "1h" and thirty seconds as "30s", which are
            // the strings the assertions compare.
            scheduled += "periodic $refreshInterval"
        }
        override fun scheduleImmediateRetry(context: Context, backoffDelay: Duration) {
            scheduled += "retry $backoffDelay"
        }
        override fun cancelAll() {
            scheduled += "cancelAll"
        }
        // setEnabled records nothing, so nextScheduled never returns it.
        override fun setEnabled(enabled: Boolean) {}
    }
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others; tearDown cancels
     * the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob())
    private val cursor = BaseUrlCursorImpl()
    private val http = OkHttpClient.Builder()
        .addInterceptor(ConfigUrlInterceptor(cursor))
        .sslSocketFactory(server.clientSslContext().socketFactory, server.trustManager())
        .build()
    private val restApi = Retrofit.Builder().baseUrl("https://localhost:${server.port()}/").client(http).build()
        .create(RestApi::class.java)
    /**
     * The same cursor instance goes to the interceptor and to the fetcher.
     */
    private val fetcher = ConfigFetcherImpl(NetworkingServiceImpl(ExternalNetworkingServiceImpl({ restApi }, Dispatchers.IO)), env, cursor)
    private val persistence = FileConfigPersistence(context, env)
    private val variants = PrefsVariantStore { context.getSharedPreferences("config-test", Context.MODE_PRIVATE) }
    private val service = ConfigServiceImpl(context, fetcher, persistence, variants, scheduler, scope, Dispatchers.IO)
    /**
     * The fixture is used as static input and as the previously saved config in the offline test.
     */
    private val configJson = javaClass.classLoader!!.getResource("inventory-config.json")!!.readText()

    init {
        BaseUrlStore.setUrls(listOf(StandInServer.HOST_URL))
    }

    @After
    fun tearDown() {
        scope.cancel()
        server.close()
    }

    /**
     * Waits at most 20 seconds and returns null on timeout, so a missing call fails the
     * assertEquals instead of hanging.
     */
    private fun nextScheduled() = scheduled.poll(20, TimeUnit.SECONDS)

    @Test
    fun remoteConfigIsFetchedStoredAndParsed() {
        service.updateSource(ConfigInput.Remote)

        assertEquals("periodic 1h", nextScheduled())
        // The state is read only once the scheduler call has arrived.
        val state = service.stateFlow.value
        assertEquals(ConfigOrigin.REMOTE, state.source)
        // The four formats, splash, hot splash, native and grid, then the RTB banner, interstitial and rewarded units, the HB
        // loader + renderer interstitial, the AppLovin interstitial, the MAX banner, interstitial and rewarded units and the
        // header-bidding rewarded unit.
        assertEquals(listOf(AdType.BANNER, AdType.MREC, AdType.INTERSTITIAL, AdType.REWARDED, AdType.SPLASH, AdType.HOT_SPLASH, AdType.NATIVE,
            AdType.GAME_WALL_GRID, AdType.BANNER, AdType.INTERSTITIAL, AdType.REWARDED, AdType.INTERSTITIAL,
            AdType.INTERSTITIAL, AdType.BANNER, AdType.INTERSTITIAL, AdType.REWARDED, AdType.REWARDED),
            state.config!!.navidAdConfig.adUnits.map { it.type })
        assertEquals("stand-in", variants.variant)
        // A separate FileConfigPersistence instance does the load, so the check goes through what
        // was saved rather than through the service's own object.
        assertEquals(state.config!!.navidAdConfig, FileConfigPersistence(context, env).load()!!.navidAdConfig)
        // Exactly one config query was recorded.
        assertEquals(listOf(""), server.configQueries())
    }

    @Test
    fun staticConfigIsTakenAsGivenWithoutFetching() {
        service.updateSource(ConfigInput.StaticOnly(configJson))

        // Static input cancels all scheduling instead of planning a refresh.
        assertEquals("cancelAll", nextScheduled())
        val state = service.stateFlow.value
        assertEquals(ConfigOrigin.STATIC, state.source)
        assertFalse(state.isProvisional)
        // The parsed unit count must equal the length of the raw "aUs" array.
        assertEquals(JSONObject(configJson).getJSONArray("aUs").length(), state.config!!.adUnits.size)
        assertEquals(emptyList<String>(), server.configQueries())
    }

    @Test
    fun unreachableHostKeepsTheStoredConfigAndRetries() {
        // The cast fails the test if parsing returned an error.
        val stored = (fetcher.parseConfigJson(configJson) as app.errors.Result.Success).value
        persistence.save(stored)
        // With the server closed before the update, every request fails to connect.
        server.close()

        service.updateSource(ConfigInput.Remote)

        // A network failure retries after 30 seconds rather than waiting for the hourly refresh.
        assertEquals("retry 30s", nextScheduled())
        assertEquals(ConfigState(stored, ConfigOrigin.CACHED), service.stateFlow.value)
        // The saved config is served with origin CACHED, and a direct fetch reports NO_NETWORK.
        assertEquals(ConfigError.NO_NETWORK, runBlocking { service.fetchCachedConfig() }.errorOrNull()?.code)
        // The failed fetch leaves the saved config untouched.
        assertEquals(stored, persistence.load())
    }

    @Test
    fun hostUrlsThatAreNotHttpsGiveInvalidHostUrl() {
        BaseUrlStore.setUrls(listOf("http://127.0.0.1"))

        // The plain-http URL is rejected before any request, so the server records no query.
        assertEquals(ConfigError.INVALID_HOST_URL, runBlocking { service.fetchCachedConfig() }.errorOrNull()?.code)
        assertEquals(emptyList<String>(), server.configQueries())
    }

    @Test
    fun rejectedAppKeyWaitsForThePeriodicRefresh() {
        server.setConfigStatus(403)

        service.updateSource(ConfigInput.Remote)

        // A 403 is not retried early: only the hourly refresh is scheduled, and no config is set
        // (origin NONE).
        assertEquals("periodic 1h", nextScheduled())
        assertEquals(ConfigError.APP_KEY_MISMATCH, runBlocking { service.fetchCachedConfig() }.errorOrNull()?.code)
        assertEquals(ConfigOrigin.NONE, service.stateFlow.value.source)
    }

    @Test
    fun tooManyRequestsIsRetriedAsAnHttpError() {
        server.setConfigStatus(429)

        service.updateSource(ConfigInput.Remote)

        // A 429 retries after 5 seconds, unlike the 30 seconds after a network failure.
        assertEquals("retry 5s", nextScheduled())
        assertEquals(ConfigError.FETCH_HTTP_ERROR, runBlocking { service.fetchCachedConfig() }.errorOrNull()?.code)
    }

    @Test
    fun refreshOfAFreshConfigOnlyReschedules() {
        runBlocking { service.fetchCachedConfig() }
        assertEquals("periodic 1h", nextScheduled())

        // Right after a successful fetch the config is fresh, so the refresh only reschedules and
        // the server still counts one query.
        runBlocking { service.refreshConfigIfNeeded() }

        assertEquals("periodic 1h", nextScheduled())
        assertEquals(1, server.configQueries().size)
    }
}
