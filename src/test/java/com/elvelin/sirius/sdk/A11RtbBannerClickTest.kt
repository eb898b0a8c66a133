/*
 * Checks that a tap inside an MRAID banner reports a click and opens the banner's landing page.
 * The banner loads and shows itself from onBannerAdLoaded. Once it is shown, the test finds the
 * WebView under the banner's view and takes the JavaScript interface registered there as
 * AndroidMraidInterface. It sends an open command with an encoded https URL through that bridge,
 * as the creative would, waits for the clicked callback, and then reads the intent the activity
 * was asked to start.
 */
package com.elvelin.sirius.sdk

import ads.mraid.PageLoadingWebView
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import app.mraid.InboundCommandHandler
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.BannerAdListener
import com.elvelin.sirius.sdk.A11Start.logs
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageLoadingWebView::class])
class A11RtbBannerClickTest {
    /**
     * A depth-first search: it returns the view itself if that is a WebView, otherwise the first
     * WebView found among a ViewGroup's children in index order, or null if there is none.
     */
    private fun webViewIn(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webViewIn(group.getChildAt(it)) } }

    @Test
    fun aTapOnAnMraidBannerReportsClickedAndOpensItsHttpsLandingPage() {
        A11Start.initInstalledApp()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = LinearLayout(activity).also { activity.setContentView(it) }
        val heard = CopyOnWriteArrayList<String>()
        val banner = A11.getBannerAd("stand-in-rtb-banner")
        root.addView(banner.adView)
        banner.listener = object : BannerAdListener {
            override fun onBannerAdLoaded(adInfo: AdInfo) { heard += "loaded"; banner.show(activity) }
            override fun onBannerAdShown(adInfo: AdInfo) { heard += "shown" }
            override fun onBannerAdClicked(adInfo: AdInfo) { heard += "clicked" }
        }
        banner.load(activity)
        // The bridge is looked up only after the banner is shown, when its WebView is in place.
        A11Start.waitFor { "shown" in heard }

        // The creative's mraid.open reaches the bridge on the WebView's own thread.
        val bridge = shadowOf(webViewIn(banner.adView)!!).getJavascriptInterface("AndroidMraidInterface") as InboundCommandHandler
        // The command runs on a separate thread, and join waits for that thread to finish before
        // the test waits for the click.
        Thread { bridge.inboundCommand("open?url=" + Uri.encode("https://advertiser.example/landing")) }.apply { start(); join() }
        A11Start.waitFor { "clicked" in heard }
        A11Start.server.close()

        // The list must be exactly loaded, shown, clicked, in that order and with no extra
        // entries.
        assertEquals(logs.takeLast(40).joinToString("\n"), listOf("loaded", "shown", "clicked"), heard)
        // nextStartedActivity yields the started intent or null; with the null-safe reads, a
        // missing intent fails on the action check.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started?.action)
        assertEquals(Uri.parse("https://advertiser.example/landing"), started?.data)
    }
}
