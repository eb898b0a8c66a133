package app.rtb

import ad.adapter.AdAdapter
import ad.adapter.AdAdapterListener
import ad.adapter.CreationContext
import ad.kind.AdService
import ad.selection.AdUnitSpec
import ads.banner.BannerAdAdapter
import ads.errors.AdRequestError
import ads.mediation.AdUnit2
import android.os.Handler
import android.os.Looper
import android.widget.RelativeLayout
import com.elvelin.inventory.api.adsize.AdSize
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import com.elvelin.inventory.renderer.internal.mraid.fullscreen.MraidFullscreenRendererActivity
import com.elvelin.inventory.renderer.R
import testing.recordingShowListener
import testing.requestContext
import ads.errors.AdLoadErrorReason
import ads.mediation.AdType
import ads.mraid.PageLoadingWebView
import ads.renderer.RecordingListener
import ads.runtime.DefaultUserTargeting
import ads.runtime.FixedEnvironmentProvider
import ads.runtime.PersistenceService
import android.app.Activity
import android.content.Context
import android.webkit.WebView
import app.ads2.AppService
import app.consent.ConsentStateImpl
import app.device.AdvertisingIdInfo
import app.device.AdvertisingInfoProvider
import app.rtb.creative.CreativeLoadCallback
import app.rtb.creative.CreativeSize
import app.rtb.creative.ImpressionTracking
import app.rtb.creative.RtbCreativeRenderCallback
import app.rtb.creative.RtbCreativeRenderer
import app.rtb.notification.BidData
import app.rtb.notification.NotificationReason
import app.rtb.notification.NotificationSender
import app.rtb.notification.RtbBidHandler
import app.rtb.notification.RtbBidService
import app.rtb.notification.RtbFetcher
import app.rtb.notification.RtbRequestMerger
import app.rtb.notification.RtbResponse
import app.rtb.params.RtbBidder
import app.rtb.params.RtbParameterProvider
import app.user.UserProfileStore
import com.elvelin.inventory.navidad.adapters.rtb.communication.dto.Impression
import com.elvelin.inventory.navidad.adapters.rtb.communication.dto.RtbRequest
import com.elvelin.inventory.navidad.adapters.rtb.communication.dto.RtbResponseBody
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbAdapterPayload
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbBidderPayload
import com.elvelin.inventory.navidad.core.common.ExecutionContext
import com.elvelin.inventory.navidad.core.common.TaskCallback
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import com.squareup.moshi.Moshi
import java.lang.reflect.Proxy
import java.util.concurrent.Callable
import kotlinx.coroutines.MainScope
import navidad.runtime.NavidadRuntime
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import stubs.StandInServer
import testing.StandInTrust
import testing.unused
import testing.noEvents
import testing.contextGraph

/**
 * The shadow records the last loadDataWithBaseURL call, which is how tests read the creative's
 * HTML.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageLoadingWebView::class])
class RtbBiddingTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A real activity set up by Robolectric; it hosts show and attach, and it starts the
     * fullscreen screen.
     */
    private val host: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val server = StandInServer.start()

    /** Executor tasks (bids, impression pings, creative fetches) run on a thread of their own; main-thread tasks on the main looper. */
    private val executor = object : TaskExecutor {
        override val scope = MainScope()
        override fun runOnMainThread(task: Runnable) {
            // Runs inline on the main looper; from another thread it queues the task to the main
            // looper instead of running it on the caller.
            if (Looper.myLooper() == Looper.getMainLooper()) task.run() else Handler(Looper.getMainLooper()).post(task)
        }
        override fun runOnBackgroundThread(task: Runnable) = Thread(task).start()
        override fun runOnIoThread(task: Runnable) = Thread(task).start()
        // timeoutMillis is not applied; the task runs on a new thread and its result goes to
        // onSuccess.
        override fun <T> executeWithTimeout(executeTask: Callable<T>, callback: TaskCallback<T>?, timeoutMillis: Long?, context: ExecutionContext?) =
            Thread { callback?.onSuccess(executeTask.call(), context) }.start()
        override fun shutdown() {}
    }

    /**
     * Only getCachedAdvertisingIdInfo is answered, with "ad-id-1"; any other method throws, so a
     * request for more device data fails the test.
     */
    private val device = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AdvertisingInfoProvider::class.java)) { _, method, _ ->
        if (method.name == "getCachedAdvertisingIdInfo") AdvertisingIdInfo("ad-id-1", false) else throw UnsupportedOperationException(method.name)
    } as AdvertisingInfoProvider

    /**
     * Collaborators the tests don't touch come from unused(); the persistence stub's country "SI"
     * is checked in device.geo.country.
     */
    private val appService = AppService(
        unused(), unused(), ConsentStateImpl(), object : PersistenceService {
            override fun initialize(context: Context, felisConfig: consent.ConsentStore, environmentInfo: AdvertisingInfoProvider) {}
            override suspend fun getUserCountryCode() = "SI"
        },
        DefaultUserTargeting(), unused(), FixedEnvironmentProvider(device), executor, UserProfileStore(),
        noEvents, unused(),
    )

    init {
        NavidadRuntime.setGraph(contextGraph(context))
        // The host app's version name and label, which the request's app node carries.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).versionName = "4.2"
        context.applicationInfo.nonLocalizedLabel = "Stand-in Game"
    }

    /**
     * The base payload; tests copy it to change single fields such as isTestMode.
     */
    private val payload = RtbAdapterPayload(
        isTestMode = false, hbValidPeriodSeconds = 30, openRtbRequest = RtbRequest(), isOmEnabled = false,
        bidders = mapOf("standin" to RtbBidderPayload(networkId = "standin", rendererIds = listOf("rtb-banner"))),
    )

    /**
     * Bids at the server's /rtb/bid for a 320x50 creative with renderer "rtb-banner", passing zone
     * "z1" for "standin" and the given floor; preload returns the BidData with either its price or
     * its error.
     */
    private fun bid(adType: AdType, floor: Double, payload: RtbAdapterPayload = this.payload): BidData =
        RtbProxy(RtbBidService(appService), server.url("/rtb/bid")).preload(
            context, adType, "standin", payload, CreativeSize(320, 50), "rtb-banner", AdService.HB_LOADER,
            RtbParameterProvider(appService, "standin", true, mapOf("standin" to mapOf("zone" to "z1")), floor, null),
            null,
        )

    /**
     * Moshi reads untyped JSON numbers as Double, so assertions compare values such as 50.0 and
     * 0.0.
     */
    @Suppress("UNCHECKED_CAST")
    private fun lastRequest(): Map<String, Any?> =
        Moshi.Builder().build().adapter(Map::class.java).fromJson(server.bidRequests().last()) as Map<String, Any?>

    @Suppress("UNCHECKED_CAST")
    private operator fun Any?.get(key: String): Any? = (this as Map<String, Any?>)[key]

    @After
    fun stopServer() = server.close()

    /** What the adapters told the host: load results and show callbacks. */
    private val heard = mutableListOf<String>()
    private val loadListener = object : AdAdapterListener {
        override fun onAdapterFinished(adAdapter: AdAdapter) { heard += "finished" }
        // The error message is kept so that a failed equals against listOf("finished") shows the
        // cause.
        override fun onAdapterResult(adAdapter: AdAdapter, requestError: AdRequestError) { heard += "failed ${requestError.errorMessage}" }
    }

    /** An HB adapter of the factory for [spec], bidding at the stand-in as renderer "rtb-banner". */
    private fun factoryAdapter(spec: AdUnitSpec): AdAdapter {
        val config = NavidAdConfig.AdAdapterConfig(
            sdkId = "standin", adProviderId = "rtb-banner", factoryImplementation = "HB",
            // Without an impression extension the stand-in names its own seat, "stand-in", as the bidder.
            ext = payload.copy(serverUrl = server.url("/rtb/bid"), bidders = mapOf("stand-in" to RtbBidderPayload(networkId = "stand-in", rendererIds = listOf("rtb-banner")))),
        )
        val selector = NavidAdConfig.AdSelectorConfig(id = "selector", adAdapterConfigs = listOf(config))
        // createAdapter may return null; !! fails the test then.
        return RtbAdAdapterFactory(appService).createAdapter(CreationContext.create(spec, config, selector, emptyList()))!!
    }

    /** Shows the adapter for [unit] and waits until its creative loaded. */
    private fun load(adapter: AdAdapter, unit: AdUnit2) {
        adapter.show(loadListener, host, requestContext(unit))
        RecordingListener().waitFor("loaded") { heard.isNotEmpty() }
        // Exactly one "finished" and no failure.
        assertEquals(listOf("finished"), heard)
    }

    /** The tracker hands the shown callback to the listener's onAdClicked (AdEventTracker.dispatchShown). */
    private fun waitForShown() = RecordingListener().waitFor("shown") { "clicked" in heard }

    @Test
    fun anRtbInterstitialFromTheFactoryBidsLoadsShowsInItsScreenAndItsWinNoticeReachesTheServer() {
        val unit = AdUnit2("inter-1", AdType.INTERSTITIAL)
        // The cast fails if the "HB" factory gives another adapter type for an interstitial.
        val adapter = factoryAdapter(AdUnitSpec.BaseSpec(unit)) as RtbInterstitialAdapter
        load(adapter, unit)

        adapter.attach(host, recordingShowListener(heard))
        // Robolectric only records started intents, so the fullscreen activity is built from the
        // intent that attach started.
        val screen = Robolectric.buildActivity(MraidFullscreenRendererActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        // The creative WebView is the first child of ad_container.
        val webView = screen.findViewById<RelativeLayout>(R.id.ad_container).getChildAt(0) as WebView
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("stand-in ad 1"))
        waitForShown()
        // The impression notice carries rI equal to the id of the last bid request.
        assertEquals("/rtb/notice/impression?rI=${lastRequest()["id"]}", server.nextNotice(10))

        // The selector sends the load (win) notice with the adapter's bid.
        NotificationSender().invokeNotification(NotificationReason.LOAD, listOf(adapter.winningContext!!))
        assertEquals("/rtb/notice/bid?c=LOAD&cI=cache-1&rI=${lastRequest()["id"]}", server.nextNotice(10))
    }

    @Test
    fun anRtbInterstitialRendersABidFromTheRequestContextAndShowsIt() {
        val unit = AdUnit2("inter-1", AdType.INTERSTITIAL)
        val adapter = factoryAdapter(AdUnitSpec.BaseSpec(unit)) as RtbInterstitialAdapter
        // A bid taken beforehand at floor 1.5 is passed in the request context, and the adapter
        // renders it.
        adapter.show(loadListener, host, requestContext(unit, listOf(bid(AdType.INTERSTITIAL, 1.5))))
        RecordingListener().waitFor("loaded") { heard.isNotEmpty() }
        assertEquals(listOf("finished"), heard)

        adapter.attach(host, recordingShowListener(heard))

        // Only checks that attach started an activity.
        assertNotNull(shadowOf(host).nextStartedActivity)
    }

    @Test
    fun anRtbBannerFromTheFactoryBidsAtTheBannerSizeAndShowsItsCreativeInTheBannerView() {
        val unit = AdUnit2("banner-1", AdType.BANNER)
        val adapter = factoryAdapter(AdUnitSpec.BannerSpec(unit, AdSize.Standard))
        load(adapter, unit)
        // AdSize.Standard reaches the request as an impression banner height of 50.
        assertEquals(50.0, (lastRequest()["imp"] as List<*>).single()["banner"]["h"])

        // For a banner, createView returns the creative's WebView directly rather than starting a
        // screen.
        val view = (adapter as BannerAdAdapter).createView(recordingShowListener(heard)) as WebView
        assertTrue(Shadow.extract<PageLoadingWebView>(view).lastLoadDataWithBaseURL.data.contains("stand-in ad 1"))
        waitForShown()
        assertEquals("/rtb/notice/impression?rI=${lastRequest()["id"]}", server.nextNotice(10))
    }

    @Test
    fun aBidRequestCarriesDeviceAppPrivacyAndImpressionFields() {
        bid(AdType.BANNER, 1.5)

        val request = lastRequest()
        val imp = (request["imp"] as List<*>).single()
        // Sources of the checked values: os and ifa come from the device proxy, country from the
        // persistence stub, bundle, ver and name from init, bidfloor is the 1.5 floor, w is 320
        // from CreativeSize, there is no video for a banner, and ext comes from the provider's
        // zone map.
        assertEquals("android", request["device"]["os"])
        assertEquals("ad-id-1", request["device"]["ifa"])
        assertEquals("SI", request["device"]["geo"]["country"])
        assertEquals(context.packageName, request["app"]["bundle"])
        assertEquals("4.2", request["app"]["ver"])
        assertEquals("Stand-in Game", request["app"]["name"])
        assertEquals(0.0, request["regs"]["coppa"])
        assertEquals(0.0, request["device"]["lmt"])
        assertEquals(1.5, imp["bidfloor"])
        assertEquals(320.0, imp["banner"]["w"])
        assertEquals(null, imp["video"])
        assertEquals("z1", imp["ext"]["standin"]["zone"])
        // tagid joins the package name, the ad type and the platform with underscores.
        assertEquals("${context.packageName}_banner_android", imp["tagid"])
    }

    @Test
    fun aPayloadInTestModeMarksTheBidRequestAsTest() {
        bid(AdType.BANNER, 1.5, payload.copy(isTestMode = true))

        // Only isTestMode differs, and the request's test becomes 1.
        assertEquals(1.0, lastRequest()["test"])
    }

    @Test
    fun aRequestWithoutImpressionsTakesTheUpdatesImpressionsAsTheyAre() {
        val update = RtbRequest(impressions = mutableListOf(Impression(id = "1", tagId = "a"), Impression(id = "2", tagId = "b")))

        // The base request has no impressions, so it takes the update's list as is, in order.
        val merged = RtbRequestMerger().merge(RtbRequest(), update)

        assertEquals(listOf("1" to "a", "2" to "b"), merged.impressions!!.map { it.id to it.tagId })
    }

    @Test
    fun aSecondMergeKeepsTheExtensionsTheFirstAdded() {
        val request = RtbRequest(impressions = mutableListOf(Impression(id = "1")))
        val merger = RtbRequestMerger()

        merger.merge(request, RtbRequest(impressions = mutableListOf(Impression(extensionMap = mutableMapOf("a" to mapOf("k" to 1))))))
        merger.merge(request, RtbRequest(impressions = mutableListOf(Impression(extensionMap = mutableMapOf("b" to mapOf("k" to 2))))))

        // Both merges hit the single impression; the second adds key "b" without dropping "a".
        assertEquals(setOf("a", "b"), request.impressions!!.single().extensionMap!!.keys)
    }

    @Test
    fun theWinningBidIsParsedAndItsCreativeReachesTheRendererAndFiresTheImpression() {
        val bid = bid(AdType.BANNER, 1.5)
        assertNull(bid.error)
        assertEquals(1.75, bid.price, 0.0)
        assertEquals("standin", bid.revenuePartner)

        val listener = RecordingListener()
        // A renderer built on its own, sharing the test executor; its ImpressionTracking sends the
        // impression notice.
        val renderer = RtbCreativeRenderer(AdType.BANNER, RtbFetcher(null), executor, ImpressionTracking(RtbFetcher(null), executor))
        renderer.loadCreative2(bid, host, object : CreativeLoadCallback {
            override fun onLoaded() { listener.onLoaded() }
            override fun onLoadFailed(reason: AdLoadErrorReason, message: String?) { listener.events += "loadFailed $message" }
        })
        listener.waitFor("loaded") { listener.events.isNotEmpty() }
        // by unused() delegates every other callback method; only onShown is overridden.
        val view = renderer.getCreativeView(object : RtbCreativeRenderCallback by unused() {
            override fun onShown() { listener.onShown() }
        }) as WebView

        // take(1) checks only that loading came first; "shown" may follow later.
        assertEquals(listOf("loaded"), listener.events.take(1))
        assertTrue(Shadow.extract<PageLoadingWebView>(view).lastLoadDataWithBaseURL.data.contains("stand-in ad 1"))
        listener.waitFor("shown") { "shown" in listener.events }
        assertEquals("/rtb/notice/impression?rI=${lastRequest()["id"]}", server.nextNotice(10))
    }

    @Test
    fun aCreativeWithoutABidTypeFailsToLoad() {
        val events = mutableListOf<String>()
        val bid = BidData().apply { seatBid = RtbResponseBody.SeatBid(listOf(RtbResponseBody.SeatBid.Bid(adm = "<html></html>"))) }

        RtbCreativeRenderer(AdType.BANNER, RtbFetcher(null), executor, ImpressionTracking(RtbFetcher(null), executor))
            .loadCreative2(bid, host, object : CreativeLoadCallback {
                override fun onLoaded() { events += "loaded" }
                override fun onLoadFailed(reason: AdLoadErrorReason, message: String?) { events += "loadFailed $message" }
            })

        // No wait precedes this, so the failure is expected before loadCreative2 returns.
        assertEquals(listOf("loadFailed Bid type is null."), events)
    }

    @Test
    fun winAndLossNoticesReachTheServer() {
        val bid = bid(AdType.INTERSTITIAL, 2.0)

        NotificationSender().invokeNotification(NotificationReason.LOAD, listOf(bid))
        val win = server.nextNotice(10)
        NotificationSender().invokeNotification(NotificationReason.MISS, listOf(bid), selectorId = "selection-7", clearingPrice = 3.1)
        val loss = server.nextNotice(10)

        assertEquals("/rtb/notice/bid?c=LOAD&cI=cache-1&rI=${lastRequest()["id"]}", win)
        // The LOAD notice carries cI and rI; the MISS notice carries the selector id as sI and the
        // clearing price 3.1 as eCP, with no rI.
        assertEquals("/rtb/notice/bid?c=MISS&cI=cache-1&sI=selection-7&eCP=3.1", loss)
    }

    @Test
    fun anEmptySeatBidIsANoFill() {
        // At a floor of StandInServer.MAX_BID the expected result is NO_FILL with the missing-bid
        // message.
        val bid = bid(AdType.REWARDED, StandInServer.MAX_BID)

        assertEquals(AdLoadErrorReason.NO_FILL, bid.error?.adAdapterLoadError)
        assertEquals("Missing bid in RTB response.", bid.error?.errorMessage)
    }

    @Test
    fun anEmptySeatIsSkippedAndALaterSeatsBidWins() {
        val prebid = RtbResponseBody.SeatBid.Bid.Ext.Prebid(targeting = mapOf("hb_bidder" to "standin"))
        val winner = RtbResponseBody.SeatBid.Bid(adm = "<html></html>", price = 1.75, ext = RtbResponseBody.SeatBid.Bid.Ext(prebid = prebid))
        val response = RtbResponse(RtbResponseBody(seatBid = listOf(RtbResponseBody.SeatBid(seat = "empty"), RtbResponseBody.SeatBid(listOf(winner), "standin"))))
        // Returns a fixed response: first a seat with no bids, then seat "standin" with one bid at
        // 1.75 whose prebid targeting names "standin".
        val twoSeats = object : RtbBidHandler {
            override fun fetchBid(rtbFetcher: RtbFetcher, rtbBidder: RtbBidder, rtbAdapterPayload: RtbAdapterPayload, selectionId: Long?) = response
        }

        // The server URL is null because the handler never fetches.
        val bid = RtbProxy(twoSeats, null).preload(
            context, AdType.BANNER, "standin", payload, CreativeSize(320, 50), "rtb-banner", AdService.HB_LOADER,
            RtbParameterProvider(appService, "standin", true, null, 1.5, null), null,
        )

        assertNull(bid.error)
        assertEquals(1.75, bid.price, 0.0)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun trustStandIn() = StandInTrust.trust()

        @AfterClass
        @JvmStatic
        fun restoreTrust() = StandInTrust.restore()
    }
}
