/*
 * Loads one interstitial unit after A11Start.initInstalledApp and shows it from the loaded
 * callback. The test keeps playing until "closed" is heard. It then requires exactly loaded,
 * shown, revenue and closed, in that order.
 */
package com.elvelin.sirius.sdk

import android.app.Activity
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.InterstitialAdListener
import com.elvelin.sirius.api.ShowError
import com.elvelin.sirius.sdk.A11Start.logs
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class A11ApplovinInterstitialTest {
    @Test
    fun anAppLovinInterstitialShowsAndReportsShownRevenueAndClosed() {
        A11Start.initInstalledApp()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val heard = CopyOnWriteArrayList<String>()
        val interstitial = A11.getInterstitialAd("stand-in-applovin-interstitial")
        interstitial.listener = object : InterstitialAdListener {
            // The ad is shown from inside the loaded callback, so the show follows the load
            // directly.
            override fun onInterstitialAdLoaded(adInfo: AdInfo) { heard += "loaded"; interstitial.show(activity) }
            override fun onInterstitialAdShown(adInfo: AdInfo) { heard += "shown" }
            // A show failure is recorded with its error, so the list comparison fails and displays
            // it.
            override fun onInterstitialAdShowFailed(adInfo: AdInfo?, error: ShowError) { heard += "show failed $error" }
            override fun onInterstitialAdRevenue(adInfo: AdInfo) { heard += "revenue" }
            override fun onInterstitialAdClosed(adInfo: AdInfo) { heard += "closed" }
        }
        interstitial.load(activity)

        // playUntil keeps driving until the closed callback has been recorded.
        A11Start.playUntil { "closed" in heard }
        A11Start.server.close()
        // The last 40 log lines become the failure message, and the list must match both events
        // and order.
        assertEquals(logs.takeLast(40).joinToString("\n"), listOf("loaded", "shown", "revenue", "closed"), heard)
    }
}
