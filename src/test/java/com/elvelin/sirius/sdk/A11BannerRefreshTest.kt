package com.elvelin.sirius.sdk

import android.app.Activity
import android.widget.LinearLayout
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.BannerAdListener
import com.elvelin.sirius.sdk.A11Start.logs
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class A11BannerRefreshTest {
    @Test
    fun aShownBannerIsReplacedAfterItsShownTimeByTheNextOneLoaded() {
        A11Start.initInstalledApp()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = LinearLayout(activity).also { activity.setContentView(it) }
        val heard = CopyOnWriteArrayList<String>()
        // The served config gives this unit a shown time (bRIS) of 5 s.
        val banner = A11.getBannerAd("stand-in-banner")
        root.addView(banner.adView)
        banner.listener = object : BannerAdListener {
            override fun onBannerAdLoaded(adInfo: AdInfo) { heard += "loaded"; banner.show(activity) }
            override fun onBannerAdShown(adInfo: AdInfo) { heard += "shown" }
        }
        banner.load(activity)

        A11Start.waitFor { heard.size >= 4 }
        A11Start.server.close()
        // A banner on display shows the next fill as it arrives, so its shown may come before its loaded.
        val log = logs.takeLast(40).joinToString("\n")
        assertEquals(log, listOf("loaded", "shown"), heard.take(2))
        assertEquals(log, listOf("loaded", "shown"), heard.drop(2).take(2).sorted())
    }
}
