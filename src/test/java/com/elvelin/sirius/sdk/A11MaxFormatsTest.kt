/*
 * Loads a banner, an interstitial and a rewarded ad through A11 after A11Start has started it as
 * an installed app against StandInServer, and checks that each one runs to its end. Every listener
 * shows its ad from its own loaded callback, so the test only starts the loads and the listeners
 * take each ad from load to show. The end callbacks append to a CopyOnWriteArrayList because they
 * may arrive on another thread while the test reads the list. The test then runs the main looper's
 * clock through A11Start.playUntil until all four end events are heard or 20 s pass.
 */
package com.elvelin.sirius.sdk

import android.app.Activity
import android.widget.LinearLayout
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.BannerAdListener
import com.elvelin.sirius.api.InterstitialAdListener
import com.elvelin.sirius.api.RewardedAdListener
import com.elvelin.sirius.sdk.A11Start.logs
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class A11MaxFormatsTest {
    @Test
    fun maxBannerInterstitialAndRewardedShowToTheirEnd() {
        A11Start.initInstalledApp()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = LinearLayout(activity).also { activity.setContentView(it) }
        val heard = CopyOnWriteArrayList<String>()
        val banner = A11.getBannerAd("stand-in-max-banner")
        // The banner's view is attached to the activity's content before loading, so the banner
        // has a place in the window to be shown in.
        root.addView(banner.adView)
        banner.listener = object : BannerAdListener {
            override fun onBannerAdLoaded(adInfo: AdInfo) { banner.show(activity) }
            override fun onBannerAdShown(adInfo: AdInfo) { heard += "banner shown" }
        }
        val interstitial = A11.getInterstitialAd("stand-in-max-interstitial")
        interstitial.listener = object : InterstitialAdListener {
            override fun onInterstitialAdLoaded(adInfo: AdInfo) { interstitial.show(activity) }
            override fun onInterstitialAdClosed(adInfo: AdInfo) { heard += "interstitial closed" }
        }
        val rewarded = A11.getRewardedAd("stand-in-max-rewarded")
        rewarded.listener = object : RewardedAdListener {
            override fun onRewardedAdLoaded(adInfo: AdInfo) { rewarded.show(activity) }
            override fun onRewardedAdRewardEarned(adInfo: AdInfo) { heard += "rewarded reward earned" }
            override fun onRewardedAdClosed(adInfo: AdInfo) { heard += "rewarded closed" }
        }
        // Each load is a bound function reference, called with the same activity; all three
        // requests are started before the clock runs.
        listOf(banner::load, interstitial::load, rewarded::load).forEach { it(activity) }

        val all = listOf("banner shown", "interstitial closed", "rewarded reward earned", "rewarded closed")
        // playUntil returns nothing, so a timeout shows up only in the assertion below.
        A11Start.playUntil { heard.containsAll(all) }
        // The server is closed before asserting, so a failing assertion does not leave it open.
        A11Start.server.close()
        // On failure, the message holds what was heard and the last 40 log lines.
        assertTrue(heard.toString() + logs.takeLast(40).joinToString("\n"), heard.containsAll(all))
    }
}
