/*
 * Loads an HB rewarded unit whose bid is served by an outside network and shows it from the loaded
 * callback. After "loaded" and "shown", the test reads the last bid request from the server. It
 * checks that the network's token for slot-hb went into the impression ext. The static lists of
 * StandInNetworkPlugin must hold one VAST markup and one show for that slot.
 */
package com.elvelin.sirius.sdk

import android.app.Activity
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.LoadError
import com.elvelin.sirius.api.RewardedAdListener
import com.elvelin.sirius.api.ShowError
import com.elvelin.sirius.sdk.A11Start.logs
import com.squareup.moshi.Moshi
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.network.StandInNetworkPlugin

@RunWith(RobolectricTestRunner::class)
class A11HeaderBiddingTest {
    @Test
    fun anOutsideNetworksHeaderBiddingRewardedGivesItsTokenAndShowsTheWonBid() {
        A11Start.initInstalledApp()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val heard = CopyOnWriteArrayList<String>()
        val rewarded = A11.getRewardedAd("stand-in-hb-rewarded")
        rewarded.listener = object : RewardedAdListener {
            override fun onRewardedAdLoaded(adInfo: AdInfo) { heard += "loaded"; rewarded.show(activity) }
            override fun onRewardedAdLoadFailed(error: LoadError) { heard += "load failed $error" }
            override fun onRewardedAdShown(adInfo: AdInfo) { heard += "shown" }
            override fun onRewardedAdShowFailed(info: AdInfo?, error: ShowError) { heard += "show failed $error" }
        }
        rewarded.load(activity)

        // The test waits for two events, so a load or show failure also ends the wait and then
        // fails the assertion.
        A11Start.waitFor { heard.size >= 2 }
        A11Start.server.close()
        assertEquals(logs.takeLast(40).joinToString("\n"), listOf("loaded", "shown"), heard)
        // The last bid request is read as a plain Map, so its nested values are cast by hand.
        val request = Moshi.Builder().build().adapter(Map::class.java).fromJson(A11Start.server.bidRequests().last()) as Map<*, *>
        // The single impression's ext maps the network's key to the token made from slot-hb.
        assertEquals(mapOf("inmobi" to "token-slot-hb"), ((request["imp"] as List<*>).single() as Map<*, *>)["ext"])
        // Exactly one markup reached the plugin, and it holds VAST.
        assertTrue(StandInNetworkPlugin.MARKUPS.single().contains("<VAST"))
        // The plugin showed once, with placement id "slot-hb".
        assertEquals(listOf(mapOf("id" to "slot-hb")), StandInNetworkPlugin.SHOWN)
    }
}
