/*
 * Exercises MrecAdDisplayControllerImpl against a storage controller that the test fills directly
 * with TestMrec adapters, which never load anything themselves. Shows go into a BannerAdContainer
 * set as the activity's content. A recording listener notes will-show and failure callbacks as
 * strings. A separate case drives MrecAdUnit with a stub loader that fails at once.
 */
package ads.mrec

import ad.adapter.CreationContext
import ad.display.AdUnitResultProcessorImpl
import ad.selection.AdUnitSpec
import adapter.filter.AdapterFilterContext
import adapter.filter.adapterFilterContext
import ads.events.AdEventTracker
import ads.mediation.AdType
import ads.mediation.AdUnit2
import ads.mrec2.ClosedAdEventReporter
import ads.mrec2.MrecAdUnit
import ad.display.AdLifecycleListener
import ad.selection.AdLoader
import ads.cache2.BestAdListener
import app.ads.AdLoadListener
import app.errors.SdkError
import app.errors.SelectionError
import com.elvelin.sirius.api.LoadError
import com.elvelin.sirius.api.MrecAdListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import ads.registry.ControllerRegistry
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import app.ads2.AppService
import app.display.DisplayStateController
import com.elvelin.inventory.navidad.ads.mrec.ui.MrecAdContainerChoreographer
import com.elvelin.inventory.navidad.core.display.AdDisplayStrategyProvider
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import app.R
import testing.inPlaceExecutor
import testing.noConfig
import testing.noConsentUser
import testing.recordingListener
import testing.unused
import ui.banner.BannerAdContainer
import testing.noEvents

/**
 * An MREC unit's display over its storage: the stored ad's view is shown in the host's BannerAdContainer at
 * 300 by 250, an impression hands the place to the next stored ad once one arrives, and a show with nothing
 * stored hides the container and tells the host's listener the ad is not ready; a no-fill load reaches the
 * host's MREC listener as a load error.
 */
@RunWith(RobolectricTestRunner::class)
class MrecDisplayTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val unit = AdUnit2("mrec-1", AdType.MREC)
    private val sink = noEvents
    /**
     * Everything runs in place, so display work happens on the calling thread unless it is posted
     * to the main looper.
     */
    private val appService = AppService(
        noConfig, unused(), unused(), unused(), noConsentUser, unused(), unused(), inPlaceExecutor, unused(), sink, unused(),
    )
    /**
     * Only the closed-ad reporter factory is real; both storage factories are unused().
     */
    private val registry = ControllerRegistry(unused(), unused(), object : ClosedAdEventReporter.Factory {
        override fun create(adUnit: AdUnit2) = ClosedAdEventReporter(appService, adUnit)
    })
    private val storage = registry.getController(unit)

    /**
     * The id goes in as adProviderId, and the listener's "will-show" entries carry it, which lets
     * the test tell the two ads apart.
     */
    private inner class TestMrec(id: String) : MrecAdAdapterBase(
        CreationContext.create(
            AdUnitSpec.BaseSpec(unit),
            NavidAdConfig.AdAdapterConfig(sdkId = "test", adProviderId = id, factoryImplementation = "DEFAULT", score = 1.0),
            NavidAdConfig.AdSelectorConfig(id = "dynamic", adapterLoadTimeoutSecs = 1, maxIteration = 1, adAdapterConfigs = emptyList()),
            emptyList(),
        ),
        appService,
        AdEventTracker(appService),
    ) {
        // Built once per adapter, so the shown view can be compared by identity.
        val view = View(activity)
        override fun createAdView(): View = view
        override val adapterInfo: AdapterFilterContext get() = adapterFilterContext { setProviderNetwork("test") }
        // Empty: ads enter storage only through createAndAddAdResult2.
        override fun onPrepareAd(activity: Activity) {}
        override fun cleanupAdapter() {}
    }

    private val heard = mutableListOf<String>()
    private val listener = recordingListener(heard)

    /**
     * Attached as the activity content so shown views sit in a real view tree.
     */
    private val host = BannerAdContainer(activity).also { activity.setContentView(it) }
    private val display = MrecAdDisplayControllerImpl(
        storage, AdDisplayStrategyProvider(registry), AdUnitResultProcessorImpl(registry), inPlaceExecutor, appService,
        MrecAdContainerChoreographer(unit), DisplayStateController(unit), unit,
    )

    private fun shownView(): View {
        // Only valid after a show: with no child, the cast of getChildAt(0) fails.
        val inner = (host.getChildAt(0) as ViewGroup).findViewById<ViewGroup>(R.id.internal_ad_view)
        return inner.getChildAt(0)
    }

    @Test
    fun storedMrecIsShownInTheHostAtItsSizeAndRefreshedAfterAnImpression() {
        val first = TestMrec("first")
        // The ad is stored before show, so show finds it ready.
        storage.createAndAddAdResult2(first)

        display.show(activity, host, listener)

        assertSame(first.view, shownView())
        assertEquals(View.VISIBLE, host.getChildAt(0).visibility)
        val density = activity.resources.displayMetrics.density
        val size = host.findViewById<View>(R.id.internal_ad_view).layoutParams
        // A 300 by 250 dp size converted to pixels and truncated: at density 1.0 that is 300x250,
        // at 2.0 it is 600x500.
        assertEquals((300 * density).toInt() to (250 * density).toInt(), size.width to size.height)

        display.onAdImpression(first)
        // Idling after the impression and again after the store lets the posted refresh run. The
        // next stored ad then takes the place.
        shadowOf(Looper.getMainLooper()).idle()
        val second = TestMrec("second")
        storage.createAndAddAdResult2(second)
        shadowOf(Looper.getMainLooper()).idle()

        assertSame(second.view, shownView())
        assertEquals(listOf("will-show first", "will-show second"), heard)
    }

    @Test
    fun noFillReachesTheHostListenerAsALoadError() {
        // Reports NO_FILL synchronously from loadAd; every other lifecycle member is delegated to
        // unused().
        val loader = object : AdLoader, AdLifecycleListener by unused() {
            override fun setListener(listener: BestAdListener?) {}
            override suspend fun loadAd(activity: Activity, loadCallback: AdLoadListener) =
                loadCallback.onError(SdkError(SelectionError.NO_FILL))
            override fun setActivity(activity: Activity) {}
            override fun setCustomParameters(params: Map<String, Any?>?) {}
        }
        val failures = mutableListOf<LoadError>()
        // Unconfined dispatching runs the load on the calling thread, so `failures` is filled
        // before the assert.
        val mrec = MrecAdUnit(unit, loader, display, activity, CoroutineScope(Dispatchers.Unconfined), Dispatchers.Unconfined, sink)
        mrec.listener = object : MrecAdListener {
            override fun onMrecAdLoadFailed(error: LoadError) { failures.add(error) }
        }

        mrec.load(activity)

        assertEquals(listOf(LoadError.NO_FILL), failures)
    }

    @Test
    fun showWithNothingStoredIsNotReady() {
        // Storage is empty here.
        display.show(activity, host, listener)

        // Nothing is added to the container, and the listener hears AD_NOT_READY.
        assertEquals(0, host.childCount)
        assertEquals(listOf("failed AD_NOT_READY"), heard)
    }
}
