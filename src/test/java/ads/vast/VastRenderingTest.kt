/*
 * Plays the VAST ad from the test server through VastFullscreenAdController, the fullscreen screen
 * activity and RendererFactory under Robolectric. Each test instance starts its own server,
 * fetches the wrapper XML while the class is being built, and points the default HTTPS socket
 * factory at the server for the video cache. tearDown then restores the factory, cancels the
 * coroutine scope and closes the server. Progress is followed through RecordingListener's event
 * names and the server's tracker hits, waited for by running the main looper.
 */
package ads.vast

import ads.renderer.RecordingListener
import ads.renderer.RendererSettings
import ads.vast.net.Http
import android.app.Activity
import android.view.View
import android.widget.ImageButton
import androidx.core.content.ContextCompat
import com.elvelin.inventory.renderer.R
import com.elvelin.inventory.renderer.internal.mraid.fullscreen.MraidFullscreenRendererActivity
import com.elvelin.inventory.renderer.internal.vast.fullscreen.VastFullscreenRendererActivity
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import renderer.FullscreenRendererSettings
import renderer.RendererFactory
import stubs.StandInServer
import javax.net.ssl.HttpsURLConnection
import kotlin.time.Duration

/**
 * The VAST ad from the stand-in server through the fullscreen controller, its screen and the renderer factory.
 */
@RunWith(RobolectricTestRunner::class)
class VastRenderingTest {

    private val scope = MainScope()
    private val host: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val listener = RecordingListener()
    private val events = listener.events
    private val server = StandInServer.start()
    /**
     * The factory is saved before the init block replaces it, so tearDown can put it back.
     */
    private val defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
    /**
     * Property initializers run before the init block that follows, so this fetch relies on the
     * class-level trust-store properties, not on the socket factory.
     */
    private val vast = runBlocking { Http.makeGetRequest(server.url("/vast/wrapper.xml"), null).body!! }

    init {
        // The video cache (media3) fetches through HttpsURLConnection
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSslContext().socketFactory)
    }

    @After
    fun tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory)
        scope.cancel()
        server.close()
    }

    private fun waitFor(what: String, condition: () -> Boolean) = listener.waitFor(what, 10_000, condition)

    /**
     * Drawables loaded from the same resource share a constant state, while the Drawable objects
     * themselves differ, so comparing constant states tells which icon the button shows.
     */
    private fun View.shows(drawable: Int) =
        (this as ImageButton).drawable.constantState == ContextCompat.getDrawable(context, drawable)!!.constantState

    @Test
    fun fullscreenScreenPlaysTheServedAdTracksTheImpressionMutesAndCloses() {
        val controller = VastFullscreenAdController(scope, RendererSettings(isFullscreen = true, isSkipDialogEnabled = false), listener)
        controller.load(host, vast)
        waitFor("loaded") { "loaded" in events }
        controller.show(host)

        // show() starts an activity rather than drawing anything. Robolectric records the intent,
        // and the test then builds that activity itself from it.
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(VastFullscreenRendererActivity::class.java.name, intent.component?.className)
        val screen = Robolectric.buildActivity(VastFullscreenRendererActivity::class.java, intent).setup().get()

        // The player plays the served video and reports its start.
        val impressions = setOf("/track/impression", "/track/wrapper-impression")
        waitFor("impression") { server.trackerHits().containsAll(impressions) }

        // The sound starts muted, and one click must switch the icon to unmuted.
        val mute = screen.findViewById<View>(998)
        assertTrue(mute.shows(R.drawable.ic_muted))
        mute.performClick()
        assertTrue(mute.shows(R.drawable.ic_unmuted))

        val close = screen.findViewById<View>(R.id.ads_vast_player_close_button)
        // The close button is not visible at first, so the test waits for it before clicking.
        waitFor("close button") { close.visibility == View.VISIBLE }
        close.performClick()
        waitFor("screen finished") { screen.isFinishing }
        // The exact list means no click, completion or failure callback fired during playback.
        assertEquals(listOf("loaded", "shown", "closed"), events)
    }

    @Test
    fun rendererFactoryPicksMraidOrVastByTheCreative() {
        val settings = FullscreenRendererSettings(null, Duration.ZERO, true, false, false, null)
        fun screenFor(content: String): String? {
            val renderer = RendererFactory.createFullscreenRenderer()
            // The events are cleared so that the wait below sees only this renderer's load.
            events.clear()
            renderer.load(content, host, listener, settings)
            waitFor("loaded") { "loaded" in events }
            renderer.show()
            // The activity class name is read before the renderer is disposed, so each run leaves
            // no renderer behind for the next content.
            return shadowOf(host).nextStartedActivity.component?.className.also { renderer.dispose() }
        }

        // Plain HTML content must open the MRAID screen, and the VAST XML must open the VAST
        // screen.
        assertEquals(MraidFullscreenRendererActivity::class.java.name, screenFor("<div>creative</div>"))
        assertEquals(VastFullscreenRendererActivity::class.java.name, screenFor(vast))
    }

    companion object {
        private val trust = mapOf("javax.net.ssl.trustStore" to VastRenderingTest::class.java.classLoader!!.getResource("stand-in-tls.p12")!!.path,
            "javax.net.ssl.trustStoreType" to "PKCS12", "javax.net.ssl.trustStorePassword" to "stand-in")
        /**
         * The previous values are captured when the class loads, so restoreTrust can clear
         * properties that were unset before instead of leaving them set.
         */
        private val saved = trust.keys.associateWith { System.getProperty(it) }

        /** Http builds its own client on the default trust, so the stand-in's certificate is made that for this class. */
        @BeforeClass
        @JvmStatic
        fun trustStandIn() = trust.forEach { (key, value) -> System.setProperty(key, value) }

        @AfterClass
        @JvmStatic
        fun restoreTrust() = saved.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
    }
}
