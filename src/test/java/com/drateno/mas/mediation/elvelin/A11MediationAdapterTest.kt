/*
 * Drives a mediation adapter's interstitial against the test host. The network is initialised with
 * app id "host-app-id", and the interstitial loads. Its listener shows the ad as soon as "loaded"
 * arrives. The test waits for "opened", then checks the config query and the order of events.
 */
package com.drateno.mas.mediation.elvelin

import android.app.Activity
import com.drateno.mas.mediation.Yodo1MasAdapterBase
import com.elvelin.sirius.sdk.A11Start
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class A11MediationAdapterTest {
    @Test
    fun theHostsInterstitialLoadsAndShowsThroughA11OnTheStandInHost() {
        // The shared server is read here so its config queries can be checked after it closes.
        val server = A11Start.server
        // The host URL is set as a system property before initSDK runs.
        System.setProperty("a11.hostUrl", StandInServer.HOST_URL)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val network = Yodo1MasAurion11Adapter()
        val heard = CopyOnWriteArrayList<String>()
        network.initSDK(activity, Yodo1MasAdapterBase.Config("host-app-id"), null)
        val interstitial = Yodo1MasAurion11InterstitialAdapter(Yodo1MasAdapterBase.AdId(network.advertCode, "stand-in-interstitial"))
        // Events with an error are recorded as "event error", so any failure shows up in the order
        // assertion.
        interstitial.setAdvertListener { event, error ->
            heard += if (error == null) event else "$event $error"
            if (event == "loaded") interstitial.showInterstitialAdvertFromActivity(activity)
        }
        interstitial.loadInterstitialAdvert(activity)

        A11Start.waitFor { "opened" in heard }
        server.close()
        // At least one config query carried the app id as "aK=host-app-id".
        assertTrue(server.configQueries().any { it.contains("aK=host-app-id") })
        assertEquals(listOf("loaded", "opened"), heard)
    }
}
