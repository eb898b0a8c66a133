/*
 * Loads and shows four A11 ad formats in one run against the test host. Each listener shows its ad
 * from the loaded callback and records events in heard. After all eight events arrive, a grid load
 * through O7AdsNavidad must fail for a missing unit. The last 60 log lines become the failure
 * message of the final assertion.
 */
package com.elvelin.sirius.sdk

import android.app.Activity
import android.widget.LinearLayout
import ads.di.AdsGraph
import app.ads.AdCallbackParams
import app.ads.AdLoadListener
import app.errors.SdkError
import com.elvelin.inventory.navidad.O7AdsNavidad
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.BannerAdListener
import com.elvelin.sirius.api.InterstitialAdListener
import com.elvelin.sirius.api.MrecAdListener
import com.elvelin.sirius.api.RewardedAdListener
import com.elvelin.sirius.sdk.A11Start.logs
import navidad.runtime.NavidadRuntime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class A11AdFormatsTest {
    @Test
    fun eachFormatLoadsAndShowsFromA11() {
        // The logger is added before init, so log lines from init are captured too.
        A11.addLogger(A11Start.logger)
        // The shared server is accessed only for the side effect of that access, before A11.init
        // is given the host URL.
        A11Start.server
        A11.init(RuntimeEnvironment.getApplication(), "app-key", listOf(StandInServer.HOST_URL))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = LinearLayout(activity).also { activity.setContentView(it) }
        // A concurrent list is used because waitFor reads it while callbacks append to it.
        val heard = java.util.concurrent.CopyOnWriteArrayList<String>()
        val banner = A11.getBannerAd("stand-in-banner")
        // Banner and mrec views are attached to the layout before any load starts.
        root.addView(banner.adView)
        banner.listener = object : BannerAdListener {
            override fun onBannerAdLoaded(adInfo: AdInfo) { heard += "banner loaded"; banner.show(activity) }
            override fun onBannerAdShown(adInfo: AdInfo) { heard += "banner shown" }
        }
        val mrec = A11.getMrecAd("stand-in-mrec")
        root.addView(mrec.view)
        mrec.listener = object : MrecAdListener {
            override fun onMrecAdLoaded(adInfo: AdInfo) { heard += "mrec loaded"; mrec.show(activity) }
            override fun onMrecAdShown(adInfo: AdInfo) { heard += "mrec shown" }
        }
        val interstitial = A11.getInterstitialAd("stand-in-interstitial")
        interstitial.listener = object : InterstitialAdListener {
            override fun onInterstitialAdLoaded(adInfo: AdInfo) { heard += "interstitial loaded"; interstitial.show(activity) }
            override fun onInterstitialAdShown(adInfo: AdInfo) { heard += "interstitial shown" }
        }
        val rewarded = A11.getRewardedAd("stand-in-rewarded")
        rewarded.listener = object : RewardedAdListener {
            override fun onRewardedAdLoaded(adInfo: AdInfo) { heard += "rewarded loaded"; rewarded.show(activity) }
            override fun onRewardedAdShown(adInfo: AdInfo) { heard += "rewarded shown" }
        }
        // All four loads start at once, so their events can interleave.
        listOf(banner::load, mrec::load, interstitial::load, rewarded::load).forEach { it(activity) }

        // This expands to eight entries, from "banner loaded" and "banner shown" through to
        // "rewarded shown".
        val all = listOf("banner", "mrec", "interstitial", "rewarded").flatMap { listOf("$it loaded", "$it shown") }
        // containsAll ignores order, which the racing formats need.
        A11Start.waitFor { heard.containsAll(all) }
        // The game-wall grid is O7AdsNavidad's: the served config has no unit "stand-in-grid", so its load fails as a missing unit.
        val navidad = O7AdsNavidad().also { (NavidadRuntime.graph as AdsGraph).init(it) }
        navidad.loadIxbeNiaGrid("stand-in-grid", activity, object : AdLoadListener {
            override fun onAdLoaded(adInfo: AdInfo, params: AdCallbackParams) { heard += "grid loaded" }
            override fun onError(error: SdkError) { heard += "grid ${error.code}" }
        })
        // The wait stops at the first grid event, whether that is a load or an error.
        A11Start.waitFor { heard.any { it.startsWith("grid") } }
        // The grid that failed to load has no icon data.
        assertEquals(emptyList<Any>(), navidad.getIxbeNiaGridIconData("stand-in-grid"))
        // The server is closed before the assertion, so it is stopped even when the check fails.
        A11Start.server.close()
        // The expected set is all eight format events plus "grid MISSING_AD_UNIT".
        assertTrue(logs.takeLast(60).joinToString("\n"), heard.containsAll(all + "grid MISSING_AD_UNIT"))
    }
}
