/*
 * Checks the JSON built by InitPayloadBuilderImpl and FailurePayloadBuilderImpl field by field and
 * in field order. Both builders take the ad request environment from SdkInstance, a user store
 * holding a user id, and a TelemetryIdentity whose sequence number counts up from 1. The part the
 * two payloads share is compared through common. Values that depend on the device or the session
 * are read from env instead of being written out.
 */
package telemetry2

import app.consent.ConsentStateImpl
import app.user.UserProfileStore
import json.AppKeyStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sdk.SdkInstance
import telemetry3.TelemetryIdentity

@RunWith(RobolectricTestRunner::class)
class PayloadBuildersTest {

    /**
     * Each test gets a new instance, so sN starts at 1 in every test.
     */
    private val identity = object : TelemetryIdentity {
        private var sequence = 0L
        override val instanceId = "instance-1"
        override fun nextSequenceNumber() = ++sequence
    }
    private val user = UserProfileStore().apply { setUserId("publisher-user") }

    /**
     * This init block sits before env and common, and it runs in declaration order with the
     * property initialisers.
     */
    init {
        AppKeyStore.appKey = "app-key"
    }

    private val env = SdkInstance.getInstance(RuntimeEnvironment.getApplication()).adRequests
    private val common = """"aK":"app-key","sV":"${env.versionName}","aId":"${env.appId}","aV":"${env.sessionId}",""" +
        """"uI":"instance-1","cCF":"${env.countryCode}","pPI":"publisher-user""""

    @Test
    fun initPayloadCarriesAppDeviceAndPrivacyFields() {
        // With do-not-sell set, the payload carries sSPS as do_not_sell_is_true.
        val consent = ConsentStateImpl().apply { setDoNotSell(true) }
        val json = runBlocking { InitPayloadBuilderImpl(env, consent, user, identity).buildJson() }

        val device = env.deviceInfo
        assertEquals("""{"eI":"api-sdk-init","sN":1,$common,"sSPS":"do_not_sell_is_true","dMa":"${device.manufacturer}",""" +
            """"dM":"${device.model}","dO":"${env.platform2}","dOV":"${device.osVersion}",""" +
            """"dW":${device.screenProperties.width},"dH":${device.screenProperties.height}}""", json)
    }

    @Test
    fun failurePayloadCarriesTheMessageOnlyWithDetailedData() {
        val builder = FailurePayloadBuilderImpl(env, user, identity)

        // With detailed data set to true, the message goes into d as eM; this first call takes sN
        // 1.
        assertEquals("""{"eI":"int-sdk-failure","sN":1,$common,"fR":"bad-request","d":{"eM":"boom"}}""", builder.buildJson("boom", true))
        // The second call takes sN 2 from the same identity; without detailed data, d is left out
        // while fR stays.
        assertEquals("""{"eI":"int-sdk-failure","sN":2,$common,"fR":"bad-request"}""", builder.buildJson("boom", false))
    }
}
