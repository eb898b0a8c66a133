/*
 * Checks the process-wide AppComponentHolder's HTTP client and core service under Robolectric.
 * Initialization happens once per process through a lazy companion value, and each test calls
 * initialize() to force it first. The HTTP test adds a last interceptor that answers 204, so the
 * test can capture the request after the client has rewritten it.
 */
package app.component

import org.robolectric.RuntimeEnvironment
import json.AppKeyStore
import kotlinx.coroutines.runBlocking
import network.baseurl.BaseUrlStore
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppComponentHolderTest {

    // The component is made once per process, as the SDK's init does.
    private fun initialize() = initialized

    private companion object {
        /**
         * JUnit makes a new instance for each test, so the lazy companion value keeps
         * initialization to one run. The app key is set first, and the HTTP test expects it as the
         * aK parameter.
         */
        val initialized by lazy {
            AppKeyStore.appKey = "app-key"
            AppComponentHolder.initialize(RuntimeEnvironment.getApplication())
        }
    }

    @Test
    fun httpClientSendsPlaceholderCallsToTheHostUrlWithCommonParamsAndUserAgent() {
        initialize()
        BaseUrlStore.setUrls(listOf("https://ads.host.test"))
        var sent: Request? = null
        // A last interceptor stands where the network would be and records what reaches it.
        val client = AppComponentHolder.networkComponent.httpClient.newBuilder().addInterceptor { chain ->
            sent = chain.request()
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(204).message("")
                .body("".toResponseBody()).build()
        }.build()

        // The request names localhost, but it must reach the host from BaseUrlStore, keep its path
        // and its k parameter, and gain the common parameters checked below.
        client.newCall(Request.Builder().url("https://localhost/rest/x?k=v").build()).execute().close()

        val url = sent!!.url
        assertEquals("ads.host.test", url.host)
        assertEquals("/rest/x", url.encodedPath)
        assertEquals("v", url.queryParameter("k"))
        assertEquals("app-key", url.queryParameter("aK"))
        assertEquals("3.2.4", url.queryParameter("lV"))
        assertEquals("com.elvelin.inventory.navidad", url.queryParameter("aId"))
        assertTrue(sent!!.header("User-Agent")!!.startsWith("A11/"))
    }

    @Test
    fun advertisingInfoFallsBackWhenTheIdCannotBeRead() = runBlocking {
        initialize()
        val environment = AppComponentHolder.coreService

        // No advertising id can be read here, so the info is null and tracking is reported as
        // limited.
        assertNull(environment.requireAdvertisingIdInfo())
        assertTrue(environment.isAdTrackingLimited())
    }
}
