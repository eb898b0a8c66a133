/*
 * Loads an HB interstitial whose MRAID creative is shown in MraidFullscreenRendererActivity, with
 * the PageLoadingWebView shadow applied. Robolectric records the started intent instead of running
 * it. The test therefore catches the intent, builds the renderer activity from it, waits for the
 * close button, clicks it and waits for "closed". It then drains the server's notices and looks
 * for an HB load notice and an impression notice.
 */
package com.elvelin.sirius.sdk

import ads.mraid.PageLoadingWebView
import android.app.Activity
import android.content.Intent
import android.view.View
import com.elvelin.inventory.renderer.R
import com.elvelin.inventory.renderer.internal.mraid.fullscreen.MraidFullscreenRendererActivity
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.InterstitialAdListener
import com.elvelin.sirius.api.LoadError
import com.elvelin.sirius.sdk.A11Start.logs
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageLoadingWebView::class])
class A11HbInterstitialTest {
    @Test
    fun anMraidInterstitialBidOnByAnHbLoaderLoadsInItsRendererShowsAndCloses() {
        // initInstalledApp starts the SDK on the shared server before the unit is requested.
        A11Start.initInstalledApp()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val heard = CopyOnWriteArrayList<String>()
        val interstitial = A11.getInterstitialAd("stand-in-hb-interstitial")
        interstitial.listener = object : InterstitialAdListener {
            override fun onInterstitialAdLoaded(adInfo: AdInfo) { heard += "loaded"; interstitial.show(activity) }
            // A load failure is recorded with its error, so it appears in the event assertion.
            override fun onInterstitialAdLoadFailed(error: LoadError) { heard += "load failed $error" }
            override fun onInterstitialAdShown(adInfo: AdInfo) { heard += "shown" }
            override fun onInterstitialAdRevenue(adInfo: AdInfo) { heard += "revenue" }
            override fun onInterstitialAdClosed(adInfo: AdInfo) { heard += "closed" }
        }
        interstitial.load(activity)

        var started: Intent? = null
        // nextStartedActivity removes the intent it returns, so the intent is kept in started.
        A11Start.waitFor { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        assertEquals(logs.takeLast(40).joinToString("\n"), MraidFullscreenRendererActivity::class.java.name, started?.component?.className)
        // The renderer is built from the captured intent, so it receives the extras the SDK put
        // there.
        val screen = Robolectric.buildActivity(MraidFullscreenRendererActivity::class.java, started).setup().get()
        val close = screen.findViewById<View>(R.id.close_button)
        // The close button starts out not visible, and the test plays on until it becomes visible.
        A11Start.playUntil { close.visibility == View.VISIBLE }
        close.performClick()
        A11Start.waitFor { "closed" in heard }
        // nextNotice is called until it returns null, and all notices received are collected.
        val notices = generateSequence { A11Start.server.nextNotice(1) }.toList()
        A11Start.server.close()
        assertEquals(listOf("loaded", "shown", "revenue", "closed"), heard)
        // One notice must carry both c=LOAD and rI=hb-interstitial.
        assertTrue(notices.toString(), notices.any { "c=LOAD" in it && "rI=hb-interstitial" in it })
        // An impression notice must have reached the /rtb/notice/impression path.
        assertTrue(notices.toString(), notices.any { it.startsWith("/rtb/notice/impression") })
    }
}
