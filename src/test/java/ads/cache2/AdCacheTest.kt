/*
 * Runs DefaultYieldOptimizer over a single adapter factory whose adapters record their name and
 * fill at once. loadAd runs in the executor's scope and is polled for its finish reason. The test
 * then checks the order of adapter requests, the best-ad updates sent to the listener, and that
 * releasing and closing the best ad starts one more load. The `requested` and `best` lists are
 * guarded by synchronized, because adapters and the listener call back from coroutine threads.
 */
package ads.cache2

import ad.adapter.BaseAdAdapter
import ad.adapter.CreationContext
import ad.adapter.DefaultAdAdapterProvider
import ad.kind.AdService
import ad.selection.AdUnitSpec
import adapter.filter.AdapterFilterContext
import adapter.filter.adapterFilterContext
import ads.events.AdEventTracker
import ads.mediation.AdType
import ads.mediation.AdUnit2
import ads.pricing.SharedPrefsPriceStore
import ads.registry.ControllerRegistry
import ads.selection.SelectorControllerContext
import android.app.Activity
import app.ads.storage.AdStorageControllerImpl
import app.ads2.AppService
import com.elvelin.inventory.navidad.core.common.ExecutionContext
import com.elvelin.inventory.navidad.core.common.FinishReason
import com.elvelin.inventory.navidad.core.common.ForegroundState
import com.elvelin.inventory.navidad.core.common.TaskCallback
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.AdCallConfig
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.CacherConfig
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.PriceDiscoveryConfig
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.YieldOptimizerConfig
import com.elvelin.inventory.navidad.o7.config.AdUnit
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import mediation.BaseAdapterFactory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.filterSource
import testing.noConsentUser
import testing.testExecutor
import testing.unused
import testing.waitFor
import java.math.BigDecimal
import java.util.concurrent.Callable
import testing.noEvents

/** The yield optimizer over test adapters that fill at once: two fixed-price ad calls, room for both in the cache. */
@RunWith(RobolectricTestRunner::class)
class AdCacheTest {

    private val context = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * adapterName of each prepared adapter, in request order.
     */
    private val requested = mutableListOf<String>()
    /**
     * adCallId of each best-ad update, with null recorded when the listener is given null.
     */
    private val best = mutableListOf<String?>()

    /**
     * Both the loader and the cacher work in this scope on Dispatchers.Default, off the test
     * thread.
     */
    private val executor = testExecutor(CoroutineScope(Dispatchers.Default))
    private val sink = noEvents
    private val appService = AppService(
        unused(), unused(), unused(), unused(), noConsentUser, unused(), unused(), executor, unused(), sink, unused(),
    )

    /**
     * Records the request and fills synchronously inside onPrepareAd, so each load succeeds
     * without delay.
     */
    private inner class FillingAdapter(creationContext: CreationContext) :
        BaseAdAdapter(creationContext, appService, AdEventTracker(appService)) {
        override val adapterInfo: AdapterFilterContext get() = adapterFilterContext { setProviderNetwork("fills") }
        override fun onPrepareAd(activity: Activity) {
            synchronized(requested) { requested.add(adapterName) }
            invokeAdLoaded()
        }
        override fun cleanupAdapter() {}
    }

    private val factory = object : BaseAdapterFactory() {
        override val adNetworkId = "fills"
        override val factoryImplementations = setOf(AdService.DEFAULT)
        override fun createAdapter(creationContext: CreationContext) = FillingAdapter(creationContext)
    }
    /**
     * Positional arguments: the one factory and nulls for the default, bidding and RTB factories.
     * Only "fills"/DEFAULT adapters can be built.
     */
    private val adapterProvider = DefaultAdAdapterProvider(setOf(factory), null, null, null, filterSource(context, appService), sink)
    private val foreground = object : ForegroundState {
        // Fixed at true, so the cacher always sees the app as started.
        override val isStarted = true
        override val lifecycleEvents = emptyFlow<androidx.lifecycle.Lifecycle.Event>()
    }

    /**
     * The network id and factory implementation match the factory, so the provider can build an
     * adapter for every call. The price is parsed from a string, so "3" is exactly BigDecimal 3.
     */
    private fun adCall(id: String, price: String) =
        AdCallConfig(networkId = "fills", adCall = id, factoryImplementation = "DEFAULT", pricePoint = BigDecimal(price))

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun theCacheServesTheBestLoadedAdAndRefillsAfterAShow() {
        val unit = AdUnit2("banner-1", AdType.BANNER)
        // Both storage slots use AdStorageControllerImpl, and the closed-ad reporter slot is
        // unused().
        val storage = ControllerRegistry({ AdStorageControllerImpl(it) }, { AdStorageControllerImpl(it) }, unused()).getController(unit)
        val optimizer = DefaultYieldOptimizer(
            adapterProvider,
            YieldOptimizerFactory(SharedPrefsPriceStore(context)),
            DefaultYieldOptimizer.createAdLoaderFactory(executor),
            DefaultYieldOptimizer.createCacherFactory(executor.scope, foreground, sink, Dispatchers.Unconfined),
        )
        // Records each best-ad change; the last entry is the current best.
        optimizer.setListener { synchronized(best) { best.add(it?.adCallId) } }
        // Two calls with a cache capacity of 2, so both load and stay cached. adCallOrder fixes
        // the request order as cheap then rich, which the assert on `requested` checks.
        val config = YieldOptimizerConfig(
            listOf(adCall("cheap", "1"), adCall("rich", "3")),
            CacherConfig(timeoutGraceSeconds = 0, adCacheCapacity = 2),
            PriceDiscoveryConfig(adCallOrder = listOf("cheap", "rich")),
        )
        val unitConfig = NavidAdConfig.AdUnitConfig(unit.unitId, unit.adType, NavidAdConfig.DisplayStrategyConfig("strategy"), emptyMap(), 5, true)

        // Runs the suspending loadAd in the executor's scope; the test polls isCompleted instead
        // of blocking on it.
        val selection = executor.scope.async {
            optimizer.loadAd(
                activity, AdUnit(displayName = unit.unitId, type = "banner"), config, unitConfig, AdUnitSpec.BaseSpec(unit),
                storage, appService, SelectorControllerContext(storage, unit, null, 42L, null),
            )
        }

        // getCompleted is the experimental coroutine API the OptIn covers, and it is read only
        // after isCompleted is true.
        assertEquals(FinishReason.FINISHED_FILL, waitFor({ selection.isCompleted }) { it }.let { selection.getCompleted() })
        // Both calls load until the cache is full; the higher price becomes the best loaded ad.
        assertEquals(listOf("cheap", "rich"), waitFor({ synchronized(requested) { requested.toList() } }) { it.size == 2 })
        // Price 3 beats price 1, so once both have loaded the latest best update is "rich".
        assertEquals("rich", waitFor({ synchronized(best) { best.lastOrNull() } }) { it == "rich" })
        // Showing and closing the best ad frees its slot and starts a new load.
        optimizer.releaseAd("rich")
        // Release marks the ad as taken and close frees its cache slot. The refill then makes one
        // more request: 2 + 1 = 3.
        optimizer.notifyAdClosed("rich")
        assertEquals(3, waitFor({ synchronized(requested) { requested.size } }) { it == 3 })
    }
}
