/*
 * Checks that the init telemetry post waits until the device is online. Robolectric's default
 * network counts as offline, so no post to /v2/events/init may arrive in the three seconds after
 * the config query. The test then gives the active network the INTERNET capability and calls
 * onAvailable on every registered network callback. Each post is decrypted with
 * StandInServer.decrypt and recorded as its path plus its eI field.
 */
package com.elvelin.sirius.sdk

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class A11TelemetryTest {
    @Test
    fun theInitTelemetryPostWaitsForTheNetworkAndReachesTheStandInOnceTheDeviceIsOnline() {
        val app = RuntimeEnvironment.getApplication()
        val server = A11Start.server
        A11.init(app, "app-key", listOf(StandInServer.HOST_URL))
        Robolectric.buildActivity(Activity::class.java).setup()
        val received = mutableListOf<String>()
        // Drains the server: nextTelemetryPost(0) is called until it returns null, which ends the
        // sequence.
        fun takePosts() = generateSequence { server.nextTelemetryPost(0) }.forEach {
            received += it.path() + " " + JSONObject(StandInServer.decrypt(it.body())).getString("eI")
        }
        // Robolectric's network has neither INTERNET nor VALIDATED: the device is offline.
        A11Start.waitFor { server.configQueries().isNotEmpty() }
        // Idles the looper for three more seconds, long enough for a post sent without waiting to
        // arrive.
        val end = System.currentTimeMillis() + 3_000
        A11Start.waitFor { System.currentTimeMillis() > end }
        takePosts()
        assertTrue(received.toString(), received.none { it.startsWith("/v2/events/init") })

        // The network becomes a connected one and Android tells the registered callbacks.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val connected = ShadowNetworkCapabilities.newInstance()
        shadowOf(connected).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, connected)
        // The test invokes the registered callbacks itself, so this call is what tells them the
        // network came up.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        // takePosts runs inside the condition so that posts are collected on every turn of the
        // loop.
        A11Start.waitFor { takePosts(); received.any { it.startsWith("/v2/events/init") } }
        server.close()
        // single also requires exactly one init post to have arrived.
        assertEquals("/v2/events/init api-sdk-init", received.single { it.startsWith("/v2/events/init") })
    }
}
