/*
 * Exercises showing stored ad results through the fullpage display, the result processor and the
 * interstitial, splash and native controllers, all built over one controller registry. The
 * registry's storage for the unit records the shown times it receives instead of handling them.
 * Each test stocks that storage with TestAdapter results ranked by score, drives a show, and
 * checks recorded lists: adapters attached or closed, host listener notices, and shown times.
 * Adapters report back through the listener the display hands them on attach. JUnit creates a new
 * instance per test, so every test starts with empty lists and storage.
 */
package ad.display

import ad.adapter.ActivityAdapterInitializer
import ad.adapter.AdEventListener
import ad.adapter.BaseAdAdapter
import ad.adapter.CreationContext
import ad.selection.AdLoader
import ad.selection.AdRequestContext
import ads.selection.SelectionContext
import ads.selection.SelectorControllerContext
import ad.selection.AdUnitSpec
import adapters.NativeAdViews
import adapter.filter.AdapterFilterContext
import adapter.filter.adapterFilterContext
import ads.events.AdEventTracker
import ads.mediation.AdType
import ads.mediation.AdUnit2
import ads.registry.ControllerRegistry
import android.app.Activity
import app.ads.AdCallbackParams
import app.ads.AdLoadListener
import app.ads.AdStateListener
import app.ads.interstitial.InterstitialAdUnit
import app.ads.storage.AdResultState
import app.ads.storage.AdStorageControllerImpl
import app.ads.storage.AdUnitResult
import app.ads2.AppService
import app.errors.SdkError
import app.errors.ShowError2
import com.elvelin.inventory.navidad.core.display.AdDisplayStrategyProvider
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.InterstitialAdListener
import com.elvelin.sirius.api.ShowError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableStateFlow
import nativead.NativeAdAdapter
import nativead.NativeAdController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import splash.SplashAdController
import splash.SplashAdapter
import testing.inPlaceExecutor
import testing.noConfig
import testing.noConsentUser
import testing.recordingListener
import testing.unused
import testing.noEvents

/**
 * Display over the unit's storage: the best-ranked stored result is shown through the fullpage controller, the shown
 * result is consumed and leaves storage, and a displayed update hands its shown time to the storage. The interstitial,
 * splash and native units show through the same display and report to the host's listener.
 */
@RunWith(RobolectricTestRunner::class)
class DisplayTest {

    /**
     * setup() takes the activity through its lifecycle, so attach and show receive a live
     * Activity.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * The one unit in every test: the storage comes from it and every TestAdapter's spec names it,
     * so all results land in the same storage.
     */
    private val unit = AdUnit2("interstitial-1", AdType.INTERSTITIAL)

    private val sink = noEvents

    /**
     * Each unused() argument is a proxy that throws UnsupportedOperationException, carrying the
     * method name, if any code path reaches it.
     */
    private val appService = AppService(
        noConfig, unused(), unused(), unused(), noConsentUser, unused(), unused(), inPlaceExecutor, unused(), sink, unused(),
    )

    /** Shown times the storage received, by adapter. */
    private val shownTimes = mutableListOf<Pair<String, Long>>()

    private val registry = ControllerRegistry(
        {
            // The registry calls this factory for the unit's storage; it is the real storage
            // implementation except for the one override below.
            object : AdStorageControllerImpl(it) {
                /**
                 * The override does not call super, so a shown time is only recorded here, as an
                 * adapter name and interval pair.
                 */
                override fun onAdResultShown(adAdapter: ad.adapter.AdAdapter?, timeInterval: Long) {
                    shownTimes.add(adAdapter!!.adapterName to timeInterval)
                }
            }
        },
        unused(), unused(),
    )
    /**
     * The display, processor and controllers are all built over this registry, so they see the
     * same storage the tests fill and read.
     */
    private val storage = registry.getController(unit)
    private val processor = AdUnitResultProcessorImpl(registry)

    /** Adapters the display attached to an activity. */
    private val attached = mutableListOf<String>()

    /**
     * score feeds the adapter config and decides the rank (3.0 outranks 1.0 in the first test); id
     * becomes adProviderId, which the assertions read back as adapterName and adCallId.
     */
    private inner class TestAdapter(id: String, score: Double) : BaseAdAdapter(
        CreationContext.create(
            AdUnitSpec.BaseSpec(unit),
            NavidAdConfig.AdAdapterConfig(sdkId = "test", adProviderId = id, factoryImplementation = "DEFAULT", score = score),
            NavidAdConfig.AdSelectorConfig(id = "dynamic", adapterLoadTimeoutSecs = 1, maxIteration = 1, adAdapterConfigs = emptyList()),
            emptyList(),
        ),
        appService,
        AdEventTracker(appService),
    ), ActivityAdapterInitializer, SplashAdapter, NativeAdAdapter {
        // Keeping the display's listener here is what lets the later invoke calls reach the
        // display and, through it, the host listener.
        override fun attach(activity: Activity, adEventListener: AdEventListener) {
            attached.add(adapterName)
            setAdEventListener(adEventListener)
        }

        // Both show variants route through attach, so a fullpage, splash or native show each
        // record the adapter's name once.
        override fun show(activity: Activity, adEventListener: AdEventListener) = attach(activity, adEventListener)
        override fun show(activity: Activity, adDisplayListener: AdEventListener?, nativeAdPlaceholderViews: NativeAdViews) =
            attach(activity, adDisplayListener!!)
        // Always ready, so a show fails only when storage is empty or views are missing, never
        // because of the adapter.
        override fun isReady() = true
        // Recorded as closed plus the name, so the native test can tell a close from an attach in
        // the same list.
        override fun close() { attached.add("closed $adapterName") }

        override val adapterInfo: AdapterFilterContext get() = adapterFilterContext { setProviderNetwork("test") }
        override fun onPrepareAd(activity: Activity) {}
        override fun cleanupAdapter() {}
    }

    /** What the host's listener heard: will-show and show-failed notices. */
    private val heard = mutableListOf<String>()

    private val listener = object : AdStateListener {
        override fun onAdShown(adInfo: AdInfo, params: AdCallbackParams) { heard.add("shown ${adInfo.adCallId}") }
        // The display's will-show notice arrives through onAdExpired, so it is recorded as
        // will-show; the first test expects "will-show high" right after show2.
        override fun onAdExpired(adInfo: AdInfo) { heard.add("will-show ${adInfo.adCallId}") }
        override fun onAdClicked(adInfo: AdInfo, params: AdCallbackParams) { heard.add("clicked ${adInfo.adCallId}") }
        override fun onAdHidden(adInfo: AdInfo, params: AdCallbackParams) { heard.add("closed ${adInfo.adCallId}") }
        override fun onInitialized(adUnit: AdUnit2) {}
        override fun onAdLoadFailed(adInfo: AdInfo, params: AdCallbackParams) {}
        // Recorded by error code only, for example AD_NOT_READY when storage holds nothing.
        override fun onAdShowFailed(adInfo: AdInfo?, error: SdkError, params: AdCallbackParams) { heard.add("failed ${error.code}") }
    }

    /**
     * With the in-place executor, show2 finishes its work before returning, so assertions can
     * follow it directly.
     */
    private val display = FullpageAdDisplayController(AdDisplayStrategyProvider(registry), processor, inPlaceExecutor, appService, unit)

    @Test
    fun bestRankedResultIsShownAndConsumed() {
        val consumed = mutableListOf<String>()
        // This add takes a callback that runs when the result is consumed by a show;
        // createAndAddAdResult2 below adds one without a callback.
        storage.addAdCallResult2(TestAdapter("high", 3.0)) { consumed.add("high") }
        storage.createAndAddAdResult2(TestAdapter("low", 1.0))

        display.show2(activity, listener)

        assertEquals(listOf("high"), attached)
        assertEquals(listOf("will-show high"), heard)
        assertEquals(listOf("high"), consumed)
        // Only the lower-ranked result is left after the show; retrieveAdResults2 returns null
        // once storage is empty, as the third test checks.
        assertEquals(listOf("low"), storage.retrieveAdResults2(null)?.map { it.adAdapter.adapterName })
    }

    @Test
    fun failedShowIsRetriedWhileResultsRemainThenNotReady() {
        val high = TestAdapter("high", 3.0)
        val low = TestAdapter("low", 1.0)
        storage.createAndAddAdResult2(high)
        storage.createAndAddAdResult2(low)
        // The loader asks for a retry on every failed show.
        display.setResultCallback(object : AdLifecycleListener {
            override fun onAdReady() {}
            override fun onAdDismissedOrHidden(adProviderId: String) {}
            override fun onAdShownNotify(adProviderId: String) {}
            override fun onAdShowRequested(adProviderId: String, onProcessed: (Boolean) -> Unit) = onProcessed(true)
            override fun onAdShowFailedNotify(adProviderId: String) {}
            override fun onAdRevenueNotify(adProviderId: String, revenue: java.math.BigDecimal) {}
        })
        display.show2(activity, listener)

        // Because the callback answered true, high's failure makes the display try the next stored
        // result, low, which is then attached.
        display.onAdShowFailed(high, SdkError(ShowError2.AD_INCOMPLETE))
        assertEquals(listOf("high", "low"), attached)

        // With no results left, low's failure reaches the host as AD_INCOMPLETE, and the following
        // show2 finds empty storage, giving AD_NOT_READY.
        display.onAdShowFailed(low, SdkError(ShowError2.AD_INCOMPLETE))
        display.show2(activity, listener)
        assertEquals(
            listOf("will-show high", "will-show low", "failed AD_INCOMPLETE", "failed AD_NOT_READY"),
            heard,
        )
    }

    @Test
    fun displayedUpdateExpiresCompletedResultsWithTheShownTime() {
        storage.addAdCallResult2(TestAdapter("done", 1.0)) {}
        // Marks the stored "done" result COMPLETED, the state that the processor expires when a
        // displayed update arrives.
        storage.retrieveFirstAdResult(null)!!.state = AdResultState.COMPLETED
        val shown = AdUnitResult(TestAdapter("shown", 2.0))
        // The 4000 set here is the value the storage later receives for "done".
        shown.updateShownTimeInterval(4_000)
        shown.state = AdResultState.DISPLAYED

        // The DISPLAYED result hands its 4000 to storage for the completed "done" result, which is
        // recorded as done to 4000 and then removed, leaving storage empty.
        processor.processAdUnitResult(unit, shown)

        assertEquals(listOf("done" to 4_000L), shownTimes)
        assertNull(storage.retrieveAdResults2(null))
    }

    /** The adapter, requested as a selector would, shows itself and reports shown, clicked and closed. */
    private fun TestAdapter.runShow() {
        val selector = SelectorControllerContext(unused(), unit, null, 1L, null)
        val selection = SelectionContext(selectorControllerContext = selector, adSelectorId = "dynamic", adStorageController = storage, adType = unit.adType)
        // Setting the request context first gives the adapter the storage and unit that a
        // selector's first request would carry.
        requestContext = AdRequestContext(selectionContext = selection, requestIndex = 0, adUnit = unit)
        invokeAdShown()
        invokeAdShownCallback()
        invokeAdClicked()
        // The callbacks fire in the order shown, shown callback, clicked, dismissed, which the
        // host sees as shown, clicked, closed.
        invokeAdDismissed(false)
    }

    @Test
    fun interstitialLoadsThroughItsLoaderShowsAndReportsToTheHost() {
        val adapter = TestAdapter("high", 3.0)
        // Stands in for the selector: the load stores the adapter's result.
        val loader = object : AdLoader {
            override fun setListener(listener: ads.cache2.BestAdListener?) {}
            override suspend fun loadAd(activity: Activity, loadCallback: AdLoadListener) {
                storage.createAndAddAdResult2(adapter)
                loadCallback.onAdLoaded(adapter.adInfo, AdCallbackParams.from(adapter))
            }
            override fun setActivity(activity: Activity) {}
            override fun setCustomParameters(params: Map<String, Any?>?) {}
            override fun onAdReady() {}
            override fun onAdDismissedOrHidden(adProviderId: String) {}
            override fun onAdShownNotify(adProviderId: String) {}
            // Answering false asks for no retry after a failed show, unlike the loader in the
            // second test.
            override fun onAdShowRequested(adProviderId: String, onProcessed: (Boolean) -> Unit) = onProcessed(false)
            override fun onAdShowFailedNotify(adProviderId: String) {}
            override fun onAdRevenueNotify(adProviderId: String, revenue: java.math.BigDecimal) {}
        }
        // The unconfined scope and dispatcher run the suspend loadAd on the calling thread, so
        // load returns with the result already stored.
        val interstitial = InterstitialAdUnit(unit, loader, display, CoroutineScope(Dispatchers.Unconfined), Dispatchers.Unconfined, sink)
        interstitial.listener = object : InterstitialAdListener {
            override fun onInterstitialAdLoaded(adInfo: AdInfo) { heard.add("loaded ${adInfo.adCallId}") }
            override fun onInterstitialAdShown(adInfo: AdInfo) { heard.add("shown ${adInfo.adCallId}") }
            override fun onInterstitialAdClicked(adInfo: AdInfo) { heard.add("clicked ${adInfo.adCallId}") }
            override fun onInterstitialAdClosed(adInfo: AdInfo) { heard.add("closed ${adInfo.adCallId}") }
            override fun onInterstitialAdShowFailed(adInfo: AdInfo?, error: ShowError) { heard.add("failed $error") }
        }

        // Storage is still empty here, so this first show reports AD_NOT_READY to the interstitial
        // listener before anything loads.
        interstitial.show(activity)
        interstitial.load(activity)
        interstitial.show(activity)
        adapter.runShow()

        assertEquals(listOf("high"), attached)
        assertEquals(listOf("failed AD_NOT_READY", "loaded high", "shown high", "clicked high", "closed high"), heard)
    }

    @Test
    fun splashShowsTheStoredAdapterOrReportsNotReady() {
        // Shares the registry and processor with the display, so it shows from the same storage.
        val splash = SplashAdController(AdDisplayStrategyProvider(registry), processor, inPlaceExecutor, appService, unit)
        // Nothing is stored yet, so this reports AD_NOT_READY and attaches nothing.
        splash.show2(activity, listener)
        val adapter = TestAdapter("high", 3.0)
        storage.createAndAddAdResult2(adapter)
        splash.show2(activity, listener)
        adapter.runShow()

        assertEquals(listOf("high"), attached)
        assertEquals(listOf("failed AD_NOT_READY", "will-show high", "shown high", "clicked high", "closed high"), heard)
    }

    @Test
    fun nativeNeedsPlaceholderViewsAndCloseReachesTheShownAdapter() {
        val native = NativeAdController(AdDisplayStrategyProvider(registry), processor, inPlaceExecutor, appService, unit)
        val adapter = TestAdapter("high", 3.0)
        storage.createAndAddAdResult2(adapter)
        // An empty view map fails with NO_NATIVE_VIEWS_GIVEN before any adapter is attached.
        native.show(activity, listener, emptyMap())
        // A map holding the container view under this key lets the show go ahead and attach the
        // adapter.
        native.show(activity, listener, mapOf("NativeAdsContainerView" to android.widget.FrameLayout(activity)))
        adapter.runShow()
        // close reaches the adapter that was shown, which is how "closed high" follows "high" in
        // the attached list.
        native.close()

        assertEquals(listOf("high", "closed high"), attached)
        assertEquals(listOf("failed NO_NATIVE_VIEWS_GIVEN", "will-show high", "shown high", "clicked high", "closed high"), heard)
    }
}
