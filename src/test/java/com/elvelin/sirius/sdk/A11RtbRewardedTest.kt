package com.elvelin.sirius.sdk

import android.app.Activity
import android.content.Intent
import android.view.View
import com.elvelin.inventory.renderer.R
import com.elvelin.inventory.renderer.internal.vast.fullscreen.VastFullscreenRendererActivity
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.RewardedAdListener
import com.elvelin.sirius.api.ShowError
import com.elvelin.sirius.sdk.A11Start.logs
import com.elvelin.sirius.sdk.A11Start.playUntil
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class A11RtbRewardedTest {
    private val heard = CopyOnWriteArrayList<String>()

    @Test
    fun aVastRewardedWonThroughRtbShowsInItsScreenAndReportsShownRewardAndClosed() {
        val app = RuntimeEnvironment.getApplication()
        // An installed app has a label and a version name, which the bid request carries.
        app.applicationInfo.nonLocalizedLabel = "Test Host"
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.0"
        A11.addLogger(A11Start.logger)
        A11Start.server
        A11.init(app, "app-key", listOf(StandInServer.HOST_URL))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val rewarded = A11.getRewardedAd("stand-in-rtb-rewarded")
        rewarded.listener = object : RewardedAdListener {
            override fun onRewardedAdLoaded(adInfo: AdInfo) { heard += "loaded"; rewarded.show(activity) }
            override fun onRewardedAdShown(adInfo: AdInfo) { heard += "shown" }
            override fun onRewardedAdShowFailed(info: AdInfo?, error: ShowError) { heard += "show failed $error" }
            override fun onRewardedAdRewardEarned(adInfo: AdInfo) { heard += "reward earned" }
            override fun onRewardedAdClosed(adInfo: AdInfo) { heard += "closed" }
        }
        rewarded.load(activity)

        var intent: Intent? = null
        playUntil { shadowOf(activity).nextStartedActivity?.also { intent = it } != null }
        assertEquals(VastFullscreenRendererActivity::class.java.name, intent?.component?.className)
        val screen = Robolectric.buildActivity(VastFullscreenRendererActivity::class.java, intent).setup().get()
        // The close button shows once the video has played to its end; the user taps it.
        val close = screen.findViewById<View>(R.id.ads_vast_player_close_button)
        playUntil { close.visibility == View.VISIBLE }
        close.performClick()
        playUntil { "closed" in heard }
        A11Start.server.close()
        assertEquals(logs.takeLast(40).joinToString("\n"), listOf("loaded", "shown", "reward earned", "closed"), heard)
    }
}
