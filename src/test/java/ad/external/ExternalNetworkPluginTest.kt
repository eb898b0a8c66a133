package ad.external

import adapters.AdListener
import adapters.AdState
import adapters.InitState
import adapters.InterstitialAdapter
import ads.errors.AdLoadErrorReason
import ads.errors.AdRequestError
import ads.errors.AdShowError
import ads.mediation.AdType
import ads.mediation.LegislationData
import android.app.Activity
import android.content.Context
import ads.runtime.DefaultAdRegistry
import ads.runtime.UserTargeting
import app.ads2.AppService
import app.listener.EventListener
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import privacy.IbaConsent
import privacy.PrivacyConfiguration
import privacy.PrivacyCheckResult
import privacy.PrivacyRegulation
import privacy.UserDemographics
import stubs.network.StandInNetworkPlugin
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

    private val registry = DefaultAdRegistry()

    private val appService = AppService(
        unused(), unused(), unused(), unused(), user, registry, unused(), unused(), unused(), unused(), unused(),
    )

    private fun config(network: String) = NavidAdConfig.AdAdapterConfig(
        sdkId = network, adProviderId = "$network-1", factoryImplementation = "DEFAULT", placement = mapOf("id" to "slot-3"),
    )

    @Test
    fun aPluginTheHostRegistersIsFoundAndLoads() {
        // What the SDK start does with the plug-ins on the class path.
        ServiceLoader.load(EventListener::class.java, EventListener::class.java.classLoader).forEach { it.onEvent(appService) }
        val context = RuntimeEnvironment.getApplication()

        runBlocking {
            assertTrue(ExternalAdapterCommons.initializeSdkFromConfig(appService, context, config("standin"), AdType.INTERSTITIAL))
            // A network no plug-in registered is skipped.
            assertFalse(ExternalAdapterCommons.initializeSdkFromConfig(appService, context, config("nonet"), AdType.INTERSTITIAL))
        }

        assertEquals(listOf(mapOf("id" to "slot-3")), StandInNetworkPlugin.LOADED)
        assertEquals(listOf("standin"), registry.getAdsByType(AdType.INTERSTITIAL).map { it.getNetworkName() })
    }

    @Test
    fun aNetworkOffForPrivacyIsNotStartedAndReportsItsCode() {
        val errors = mutableListOf<AdRequestError>()
        val offNetwork = object : InterstitialAdapter {
            override val adState = AdState.Idle
            override fun load(context: Context, creativeApi: LegislationData, onInit: (InitState) -> Unit, onPrivacy: (PrivacyConfiguration) -> Unit) =
                throw AssertionError("not started")
            override fun reset() {}
            override suspend fun present(activity: Activity, callback: AdListener) {}
            override fun show(activity: Activity) {}
        }
        val listener = object : AdListener {
            override fun onAdLoaded(error: AdRequestError) { errors.add(error) }
            override fun onAdFailed(error: AdShowError) {}
        }

        runBlocking {
            ExternalAdapterCommons.initializeAndExecute(
                RuntimeEnvironment.getApplication(), offNetwork, "standin",
                IbaConsentManager.buildConfig("standin", false, user), user, listener,
            ) { throw AssertionError("not shown") }
        }

        assertEquals(listOf(AdLoadErrorReason.SDK_NOT_INITIALIZED to "9501"), errors.map { it.adAdapterLoadError to it.errorCode })
    }

    private companion object {
        /** A collaborator this path never calls. */
        inline fun <reified T : Any> unused(): T =
            Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
                throw UnsupportedOperationException(method.name)
            } as T
    }
}
