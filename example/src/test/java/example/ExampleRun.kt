package example

import ads.mraid.PageLoadingWebView
import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.startup.InitializationProvider
import app.mraid.InboundCommandHandler
import app.vast.player.VastVideoPlayerView
import com.elvelin.inventory.renderer.R
import com.iab.omid.library.aurion11.adsession.AdSession
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.StandInServer

/**
 * The example app with the stand-in server started first and named as its host URL. Robolectric starts no
 * manifest provider, so the startup provider (ProcessLifecycleOwner, WorkManager) is started first, as Android would.
 * The app is installed as a device installs one, with a label and a version name, and the device's network is
 * a connected one (INTERNET, VALIDATED).
 */
class StandInExampleApplication : ExampleApplication() {
    lateinit var server: StandInServer

    override fun onCreate() {
        applicationInfo.nonLocalizedLabel = "Example Host"
        shadowOf(packageManager).getInternalMutablePackageInfo(packageName).versionName = "1.0"
        val connectivity = getSystemService(ConnectivityManager::class.java)
        val connected = ShadowNetworkCapabilities.newInstance()
        shadowOf(connected).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connected).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, connected)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        server = StandInServer.start()
        System.setProperty("a11.hostUrl", StandInServer.HOST_URL)
        super.onCreate()
    }
}

/**
 * Runs the example app under Robolectric against the stand-in server (README: Start), as a device and its user
 * would: the clock runs, WebViews finish loading their pages (PageLoadingWebView), each screen the app starts is
 * opened (a landing page, which no app here shows, is printed), each RTB ad is tapped once it shows, and a fullscreen
 * ad's close button is tapped once it shows, a second after its ad was tapped. At the end it prints what the stand-in
 * server received: telemetry posts, RTB bid requests and RTB notices, and what the OM stand-in recorded per ad.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = StandInExampleApplication::class, shadows = [PageLoadingWebView::class])
class ExampleRun {
    /** Each ad view the user has seen, and since when; each one tapped, and when. */
    private val seen = mutableMapOf<View, Long>()
    private val tapped = mutableMapOf<View, Long>()

    /**
     * The user's tap on each ad in [view] that has shown for a second and is not yet tapped: an MRAID page's
     * mraid.open link reaches its bridge as mraid.js sends it, on a background thread, as the WebView calls it
     * (Robolectric's WebView runs no script); a VAST player that takes clicks gets a touch down and up.
     */
    private fun tapAds(view: View, screen: Activity) {
        if (view in tapped) return
        if (view !is WebView && view !is VastVideoPlayerView) {
            (0 until ((view as? ViewGroup)?.childCount ?: 0)).forEach { tapAds((view as ViewGroup).getChildAt(it), screen) }
            return
        }
        if (seen.getOrPut(view) { System.currentTimeMillis() } > System.currentTimeMillis() - 1000) return
        val landing = (view as? WebView)?.let { Regex("mraid\\.open\\('([^']*)'\\)").find(shadowOf(it).lastLoadDataWithBaseURL?.data ?: "") }
        if (if (view is VastVideoPlayerView) !view.isClickEnabled() else landing == null) return
        println("user: tapped ${view.javaClass.simpleName} in ${screen.javaClass.simpleName}")
        tapped[view] = System.currentTimeMillis()
        if (view is VastVideoPlayerView) listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            view.exoPlayerView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), it, 10f, 10f, 0))
        } else {
            val bridge = shadowOf(view as WebView).getJavascriptInterface("AndroidMraidInterface") as InboundCommandHandler
            Thread { bridge.inboundCommand("open?url=" + Uri.encode(landing!!.groupValues[1])) }.start()
        }
    }

    @Test
    fun run() {
        val controller = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val screens = mutableListOf<Activity>()
        val end = System.currentTimeMillis() + Integer.getInteger("example.seconds", 20) * 1000L
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            shadowOf(controller.get()).nextStartedActivity?.let {
                @Suppress("UNCHECKED_CAST")
                if (it.component == null) println("device: started ${it.action} ${it.data}")
                else screens += Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<Activity>, it).setup().get()
            }
            (screens + controller.get()).forEach { tapAds(it.window.decorView, it) }
            screens.removeAll { screen ->
                val close = screen.findViewById<View>(R.id.ads_vast_player_close_button) ?: screen.findViewById(R.id.close_button)
                val adsTapped = tapped.filterKeys { it.rootView == screen.window.decorView }.values.all { it < System.currentTimeMillis() - 1000 }
                (close?.visibility == View.VISIBLE && adsTapped).also { if (it) close!!.performClick() }
            }
            Thread.sleep(50)
        }
        controller.destroy()
        val server = (controller.get().application as StandInExampleApplication).server
        server.close()
        generateSequence { server.nextTelemetryPost(0) }.forEach {
            println("stand-in: telemetry ${it.path()}: ${JSONObject(StandInServer.decrypt(it.body())).getString("eI")}")
        }
        server.bidRequests().map(::JSONObject).forEach { request ->
            val imps = (0 until request.getJSONArray("imp").length()).map { request.getJSONArray("imp").getJSONObject(it) }
            println("stand-in: rtb bid request ${request.getString("id")}: " +
                imps.joinToString { if (it.has("video")) "video" else "banner ${it.getJSONObject("banner").opt("w")}x${it.getJSONObject("banner").opt("h")}" })
        }
        generateSequence { server.nextNotice(0) }.forEach { println("stand-in: rtb notice $it") }
        AdSession.SESSIONS.forEach { println("stand-in: om session $it") }
    }
}
