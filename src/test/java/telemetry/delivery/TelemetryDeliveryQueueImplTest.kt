/*
 * Runs TelemetryDeliveryQueueImpl against StandInServer on virtual time to show that a failed post
 * is kept and retried. The queue posts through OkHttpTelemetrySender, whose OkHttp client trusts
 * the server's own TLS context, to an endpoint on the server's port. Consent is marked not
 * child-directed and connectivity always reports online. The server answers 503 first and then
 * 200, and the test steps the scheduler to show the retry is not sent within 9 999 ms but is sent
 * once the scheduler runs to idle.
 */
package telemetry.delivery

import app.consent.ConsentStateImpl
import connectivity.ConnectivityObserver
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInServer
import telemetry.OkHttpTelemetrySender
import telemetryconfig.EndpointProvider

@RunWith(RobolectricTestRunner::class)
class TelemetryDeliveryQueueImplTest {

    /**
     * Each test instance gets a fresh server, which tearDown closes.
     */
    private val server = StandInServer.start()

    @After
    fun tearDown() = server.close()

    @Test
    fun failedPostStaysQueuedAndGoesOutOnTheNextTry() {
        // Virtual time runs the retry delays; the sender's calls run on the same test dispatcher.
        val dispatcher = StandardTestDispatcher()
        val scope = TestScope(dispatcher)
        val http = OkHttpClient.Builder().sslSocketFactory(server.clientSslContext().socketFactory, server.trustManager()).build()
        val endpoint = object : EndpointProvider {
            override fun getEndpoint() = "https://127.0.0.1:${server.port()}/"
        }
        val online = object : ConnectivityObserver {
            override fun isConnected() = true
            override fun addListener(listener: ConnectivityObserver.ConnectivityListener) = Unit
            override fun removeListener(listener: ConnectivityObserver.ConnectivityListener) = Unit
        }
        val consent = ConsentStateImpl().apply { setChildDirected(false) }
        // The sender shares the test dispatcher, so its calls run only when the test scheduler
        // runs.
        val queue = TelemetryDeliveryQueueImpl(scope, OkHttpTelemetrySender(http, dispatcher), endpoint, consent, online)
        server.setTelemetryStatus(503)

        queue.enqueueFailure("jwe-1", "{}")
        // runCurrent runs the first send without moving virtual time.
        scope.testScheduler.runCurrent()
        // The first post carries the failure path, a cD=false query, the JOSE content type, the
        // body as given, and the 503 the server answered.
        assertEquals(StandInServer.TelemetryPost("/v2/events/failure", "cD=false", "application/jose; charset=utf-8", "jwe-1", 503),
            server.nextTelemetryPost(5))

        // The slot is taken while the first event waits for its retry: a second one is dropped.
        queue.enqueueFailure("jwe-2", "{}")
        // From here on the server accepts posts, so the retry succeeds.
        server.setTelemetryStatus(200)
        // This stops one millisecond short of 10 000, and nothing has gone out yet, as the next
        // check shows.
        scope.testScheduler.advanceTimeBy(9_999)
        scope.testScheduler.runCurrent()
        assertNull(server.nextTelemetryPost(0))
        scope.testScheduler.advanceUntilIdle()
        // Only the first event goes out on the retry; the null that follows shows jwe-2 was never
        // sent.
        assertEquals("jwe-1", server.nextTelemetryPost(5)!!.body())
        assertNull(server.nextTelemetryPost(0))
    }
}
