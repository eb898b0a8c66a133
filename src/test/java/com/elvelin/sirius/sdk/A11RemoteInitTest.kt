package com.elvelin.sirius.sdk

import android.app.Activity
import com.elvelin.sirius.api.UserConsent
import com.elvelin.sirius.api.VendorId
import com.elvelin.sirius.sdk.A11Start.logs
import com.elvelin.sirius.sdk.A11Start.server
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class A11RemoteInitTest {
    /**
     * These fields are built for each test instance, but A11 keeps its own state across all the
     * tests.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val consent = UserConsent(UserConsent.Jurisdiction.GDPR, mapOf(VendorId("standin") to true))

    @Test
    fun a_beforeInitAdsAreRefusedAndAnEmptyHostListDoesNotInit() {
        // Touched only to start the lazy server and its startup provider; the value itself is
        // unused.
        server
        assertThrows(IllegalStateException::class.java) { A11.getBannerAd("stand-in-banner") }
        A11.addLogger(A11Start.logger)
        // With an empty host list, init logs a failure instead of starting, so the next getter
        // still throws.
        A11.init(app, "app-key", emptyList<String>())
        assertThrows(IllegalStateException::class.java) { A11.getInterstitialAd("stand-in-interstitial") }
        // The logger was added before this init, so the failure line is in logs.
        assertTrue(logs.any { it.endsWith("init() failed: hostUrls is empty! Please provide at least one url.") })
    }

    @Test
    fun b_initWithHostUrlsFetchesTheConfigAndAppliesWhatWasSetBefore() {
        // These three calls come before init; the assertions below show that init applies them to
        // the services.
        A11.privacy.setUserConsent(consent)
        A11.publisherProvidedSignals.setUserId("user-1")
        A11.setTestAds(true)
        A11.init(app, "app-key", listOf(StandInServer.HOST_URL))

        // The config fetch is asynchronous; the first recorded query shows that init reached the
        // host.
        assertTrue(A11Start.waitFor { server.configQueries().isNotEmpty() })
        // single() also requires exactly one config query, and that query must carry the app key
        // as aK.
        assertTrue(server.configQueries().single().contains("aK=app-key"))
        val services = A11Start.services()
        assertEquals(consent, services.privacyService.userConsentFlow.value)
        assertEquals("user-1", services.publisherProvidedSignalsContext.userId.value)
        assertTrue(services.developmentModeService.isTestAds)
        // Unlike in test a, this does not throw, because init has now succeeded.
        A11.getBannerAd("stand-in-banner")
    }

    @Test
    fun c_afterInitTestAdsAreIgnoredTheAbsentDebugMenuWarnsAndARemovedLoggerHearsNothing() {
        A11.setTestAds(false)
        // The flag is still true from test b: setTestAds after init leaves it unchanged and logs
        // the line checked next.
        assertTrue(A11Start.services().developmentModeService.isTestAds)
        assertTrue(logs.any { it.endsWith("setTestAds(false) ignored: This must be set before .init() call.") })
        // The activity is built but not set up; only the absence of the debug activity matters
        // here.
        A11.launchDebugMenu(Robolectric.buildActivity(Activity::class.java).get())
        assertTrue(logs.any { it.endsWith("Could not find A11DebugActivity. Did you include a11-sdk-debug dependency?") })

        A11.removeLogger(A11Start.logger)
        // The log count just before getMrecAd; no line may be added once the logger is gone.
        val heard = logs.size
        A11.getMrecAd("stand-in-mrec")
        assertEquals(heard, logs.size)
        // A non-empty list shows the logger did hear messages before its removal, so the equality
        // above is not met trivially.
        assertFalse(logs.isEmpty())
    }

    @Test
    fun d_removingALoggerAgainDoesNotThrow() {
        A11.removeLogger(A11Start.logger)
    }

}
