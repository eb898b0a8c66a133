/*
 * Drives the MRAID banner and fullscreen renderers and the deeplink handler under Robolectric.
 * Events reach a RecordingListener, which tests poll by name. The page-to-SDK bridge is the
 * JavaScript interface the renderer registers as "AndroidMraidInterface". Tests call it directly,
 * as a page script would. Started activities are read back from the shadow of the host or
 * application and checked for action, data, package and extras.
 */
package ads.mraid

import ads.renderer.RecordingListener
import ads.renderer.RendererSettings
import ads.renderer.ViewAdController.ViewAdState
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.RelativeLayout
import app.deeplink.DeeplinkHandler
import app.mraid.InboundCommandHandler
import com.elvelin.inventory.renderer.R
import com.elvelin.inventory.renderer.internal.mraid.fullscreen.MraidFullscreenRendererActivity
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/**
 * Robolectric's WebView runs no page: this shadow finishes every load at once, completes the visual-state
 * callback and keeps the scripts the SDK sends, so the MRAID bridge is driven as the page would drive it.
 */
@Implements(WebView::class)
class PageLoadingWebView : ShadowWebView() {
    /**
     * Every script passed to evaluateJavascript, in call order, for tests to search for exact
     * bridge calls.
     */
    val scripts = mutableListOf<String>()

    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        // The page-load client callbacks fire before the base shadow records the load, so the
        // renderer hears the page finished inside the same load call.
        performSuccessfulPageLoadClientCallbacks()
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        // Still delegates, so the base shadow's own recording of the call is kept.
        super.evaluateJavascript(script, callback)
    }

    @Implementation
    fun postVisualStateCallback(requestId: Long, callback: WebView.VisualStateCallback) {
        // Completes synchronously with the same request id, so anything waiting on the visual
        // state proceeds at once.
        callback.onComplete(requestId)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageLoadingWebView::class])
class MraidRenderingTest {

    private val scope = MainScope()
    private val host: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val listener = RecordingListener()
    private val events = listener.events

    /**
     * Cancels the main scope the renderers were given, so none of their work outlives a test.
     */
    @After
    fun tearDown() = scope.cancel()

    private fun waitFor(what: String, condition: () -> Boolean) = listener.waitFor(what, condition = condition)

    private fun bridge(webView: WebView) =
        shadowOf(webView).getJavascriptInterface("AndroidMraidInterface") as InboundCommandHandler

    private fun showBanner(): WebView {
        // Preloads in the background, then waits for "loaded" before showing, so show finds a
        // loaded creative and returns its WebView.
        val renderer = MraidBannerRenderer(scope, RendererSettings(preloadInBackground = true), listener)
        renderer.load(host, "<div>creative</div>")
        waitFor("loaded") { "loaded" in events }
        val webView = renderer.show(host) as WebView
        assertEquals(ViewAdState.SHOWN, renderer.state)
        return webView
    }

    @Test
    fun bannerCreativeLoadsInTheWebViewAndReportsReady() {
        val webView = showBanner()

        val page = Shadow.extract<PageLoadingWebView>(webView)
        // The loaded HTML wraps the creative and references mraid.js; both checks are substring
        // matches.
        assertTrue(page.lastLoadDataWithBaseURL.data.contains("<div>creative</div>"))
        assertTrue(page.lastLoadDataWithBaseURL.data.contains("mraid.js"))
        assertTrue(page.scripts.contains("mraid.setPlacementType('STANDARD_BANNER');"))
        assertTrue(page.scripts.contains("mraid.fireReadyEvent();"))
        // Exactly these two events, in this order: nothing else is reported before the show
        // completes.
        assertEquals(listOf("loaded", "shown"), events)
    }

    @Test
    fun clickThroughStartsTheViewIntentForThePrimaryUrl() {
        val webView = showBanner()
        // The landing URL is encoded once as the primaryUrl parameter, and the whole deeplink is
        // encoded again as the url of the open command below.
        val link = "deeplink+://navigate?primaryUrl=" + Uri.encode("https://advertiser.example/landing")

        // Calls the bridge as the page would. The click and the resulting activity start follow
        // from this one command.
        bridge(webView).inboundCommand("open?url=" + Uri.encode(link))
        waitFor("clicked") { "clicked" in events }

        val started = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("https://advertiser.example/landing"), started.data)
    }

    @Test
    fun storeLinkWithInlineInstallOpensTheStoreOverlay() {
        // The overlay intent the store is expected to receive. A resolver is registered for it so
        // the package manager finds a handler.
        val overlay = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/d?id=com.example.game"))
            .setPackage("com.android.vending")
        val store = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.vending"; name = "Store" } }
        shadowOf(host.packageManager).addResolveInfoForIntent(overlay, store)
        val link = "deeplink+://navigate?primaryUrl=" + Uri.encode("market://details?id=com.example.game")

        // Passing true with that resolver present should turn the market link into the overlay
        // intent. The asserts check its data, package and "overlay" extra.
        assertTrue(DeeplinkHandler.handleDeeplink(host, Uri.parse(link), true))

        val started = shadowOf(host).nextStartedActivity
        assertEquals(overlay.data, started.data)
        assertEquals("com.android.vending", started.`package`)
        assertTrue(started.getBooleanExtra("overlay", false))
    }

    @Test
    fun deeplinkFromTheApplicationContextOpensThePrimaryUrl() {
        val app = RuntimeEnvironment.getApplication()
        val link = "deeplink+://navigate?primaryUrl=" + Uri.encode("https://advertiser.example/landing")

        // Uses the application context rather than an activity, with false; the primary URL should
        // still open.
        assertTrue(DeeplinkHandler.handleDeeplink(app, Uri.parse(link), false))

        assertEquals(Uri.parse("https://advertiser.example/landing"), shadowOf(app).nextStartedActivity.data)
    }

    @Test
    fun fullscreenScreenOpensWithTheCreativeAndClosesOnMraidClose() {
        val renderer = MraidFullscreenRenderer(
            scope, RendererSettings(isFullscreen = true, isSkipDialogEnabled = false), listener,
        )
        renderer.load(host, "<div>creative</div>")
        // Show starts MraidFullscreenRendererActivity through an intent. Robolectric does not
        // launch it, so the test builds the screen from that intent below.
        renderer.show(host)

        val intent = shadowOf(host).nextStartedActivity
        assertEquals(MraidFullscreenRendererActivity::class.java.name, intent.component?.className)
        val screen = Robolectric.buildActivity(MraidFullscreenRendererActivity::class.java, intent).setup().get()
        // The creative's WebView is the first child of the screen's ad_container.
        val webView = screen.findViewById<RelativeLayout>(R.id.ad_container).getChildAt(0) as WebView
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("<div>creative</div>"))
        waitFor("shown") { "shown" in events }

        // A page-side close command must finish the screen and report "closed" after "loaded" and
        // "shown".
        bridge(webView).inboundCommand("close")
        waitFor("screen finished") { screen.isFinishing }
        assertEquals(listOf("loaded", "shown", "closed"), events)
    }
}
