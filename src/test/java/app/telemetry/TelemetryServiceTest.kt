package app.telemetry

import ads.mediation.AdType
import ads.mediation.AdUnit2
import ads.runtime.NetworkingServiceImpl
import android.content.Context
import app.config.fetch.ConfigFetcherImpl
import app.consent.ConsentStateImpl
import app.inventory.config.ConfigInput
import app.inventory.config.ConfigServiceImpl
import app.networking.ExternalNetworkingServiceImpl
import app.networking.RestApi
import app.user.UserProfileStore
import auth.jwe.JweEncryptor
import com.elvelin.sirius.api.AdImpressionValue
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.ValuationMethod
import config.scheduling.ConfigScheduler
import connectivity.ConnectivityObserver
import json.AppKeyStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import lifecycle2.LifecycleEventFactory
import lifecycle2.LifecyclePayloadBuilderImpl
import lifecycle2.LifecycleTelemetryServiceImpl
import network.baseurl.BaseUrlCursorImpl
import network.baseurl.BaseUrlStore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Retrofit
import sdk.SdkInstance
import storage.FileConfigPersistence
import storage.PrefsVariantStore
import stubs.StandInServer
import telemetry.OkHttpTelemetrySender
import telemetry.delivery.LifecycleTelemetryDispatcherImpl
import telemetry.delivery.TelemetryDeliveryQueueImpl
import telemetry2.FailurePayloadBuilderImpl
import telemetry2.InitPayloadBuilderImpl
import telemetry3.SharedPrefsIdentity
import telemetryconfig.ConfigEndpointProvider
import telemetryconfig.TelemetryConfigProvider
import java.math.BigDecimal
import kotlin.time.Duration

@RunWith(RobolectricTestRunner::class)
class TelemetryServiceTest {

    private val server = StandInServer.start()
    private val context: Context = RuntimeEnvironment.getApplication()
    private val scope = CoroutineScope(SupervisorJob())

    @After
    fun tearDown() {
        scope.cancel()
        server.close()
    }

    @Test
    fun initAndLifecycleEventsAreEncryptedWithTheServedKeyAndPostedToTheTelemetryEndpoints() {
        // The global app key is set before the SDK instance is built.
        AppKeyStore.appKey = "app-key"
        BaseUrlStore.setUrls(listOf(StandInServer.HOST_URL))
        // The app-level component, as AppComponentHolder.initialize builds it (once per process).
        val sdk = SdkInstance.getInstance(context)
        val env = sdk.adRequests
        val http = sdk.analytics.httpClient.newBuilder()
            .sslSocketFactory(server.clientSslContext().socketFactory, server.trustManager()).build()
        val restApi = Retrofit.Builder().baseUrl("https://localhost:${server.port()}/").client(http).build()
            .create(RestApi::class.java)
        val fetcher = ConfigFetcherImpl(NetworkingServiceImpl(ExternalNetworkingServiceImpl({ restApi }, Dispatchers.IO)), env, BaseUrlCursorImpl())
        val prefs = context.getSharedPreferences("telemetry-test", Context.MODE_PRIVATE)
        // noScheduler means no refresh or retry is ever planned.
        val configService = ConfigServiceImpl(context, fetcher, FileConfigPersistence(context, env), PrefsVariantStore { prefs }, noScheduler, scope, Dispatchers.IO)
        val identity = SharedPrefsIdentity { prefs }
        val consent = ConsentStateImpl()
        val user = UserProfileStore().apply { setUserId("publisher-user") }
        val sender = OkHttpTelemetrySender(http, Dispatchers.IO)
        // The endpoint and the encryptor both read from configService, which receives a config
        // only after updateSource.
        val endpoint = ConfigEndpointProvider(configService)
        val encryptor = JweEncryptor(TelemetryConfigProvider(configService))
        // online always reports a connection.
        val queue = TelemetryDeliveryQueueImpl(scope, sender, endpoint, consent, online)
        val service = TelemetryServiceImpl(scope, configService, fetcher, InitPayloadBuilderImpl(env, consent, user, identity),
            FailurePayloadBuilderImpl(env, user, identity), encryptor, queue)

        service.onSdkInit()
        configService.updateSource(ConfigInput.Remote)

        // Waits up to 20 for the next post; !! fails the test if none arrives.
        val init = server.nextTelemetryPost(20)!!
        assertEquals("/v2/events/init", init.path())
        // A JOSE content type, matching the encrypted body.
        assertEquals("application/jose; charset=utf-8", init.contentType())
        val initJson = JSONObject(StandInServer.decrypt(init.body()))
        assertEquals("api-sdk-init", initJson.getString("eI"))
        assertEquals(1L, initJson.getLong("sN"))
        // uI is the identity's instance id and pPI is the user id set on UserProfileStore.
        assertEquals(identity.instanceId, initJson.getString("uI"))
        assertEquals("publisher-user", initJson.getString("pPI"))

        // The lifecycle service shares the encryptor, sender, endpoint, user and identity with the
        // init service.
        val lifecycle = LifecycleTelemetryServiceImpl(scope, configService, LifecyclePayloadBuilderImpl(env, configService, user, identity),
            encryptor, LifecycleTelemetryDispatcherImpl(scope, sender, endpoint, configService, consent))
        val adInfo = AdInfo("stand-in-banner", "call-1", "stand-in-network", adNetworkName = "net",
            adImpressionValue = AdImpressionValue(ValuationMethod.ESTIMATED, BigDecimal("0.5"), "USD"))
        val unit = AdUnit2("stand-in-banner", AdType.BANNER)
        lifecycle.emit(LifecycleEventFactory.createEvent("api-ad-shown", unit, adInfo))
        // isImportant is set only here, and selectionId 5 later shows up as d.aSI.
        lifecycle.emit(LifecycleEventFactory.createEvent("api-ad-loaded", unit, adInfo, isImportant = true, selectionId = 5))

        val loaded = server.nextTelemetryPost(20)!!
        assertEquals("/v2/events/lifecycle", loaded.path())
        val loadedJson = JSONObject(StandInServer.decrypt(loaded.body()))
        assertEquals("api-ad-loaded", loadedJson.getString("eI"))
        // The loaded event carries sN 2, where the init carried 1.
        assertEquals(2L, loadedJson.getLong("sN"))
        assertEquals("stand-in", loadedJson.getString("v"))
        assertEquals("call-1", loadedJson.getString("aAI"))
        // The valuation method is written in lowercase, beside the value 0.5, the currency and the
        // network name.
        assertEquals("""{"vM":"estimated","v":0.5,"c":"USD","aNN":"net"}""", loadedJson.getJSONObject("aI").toString())
        assertEquals(5L, loadedJson.getJSONObject("d").getLong("aSI"))
    }

    /**
     * Property initializers run when the instance is built, before any test method, so declaring
     * these after the test is fine.
     */
    private val online = object : ConnectivityObserver {
        override fun isConnected() = true
        override fun addListener(listener: ConnectivityObserver.ConnectivityListener) = Unit
        override fun removeListener(listener: ConnectivityObserver.ConnectivityListener) = Unit
    }

    private val noScheduler = object : ConfigScheduler {
        override fun schedulePeriodicRefresh(context: Context, lastFetchEpochMs: Long, refreshInterval: Duration) = Unit
        override fun scheduleImmediateRetry(context: Context, backoffDelay: Duration) = Unit
        override fun cancelAll() = Unit
        override fun setEnabled(enabled: Boolean) = Unit
    }
}
