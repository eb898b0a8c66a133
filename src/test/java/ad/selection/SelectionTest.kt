/*
 * Drives ad selection end to end over test adapters, by two routes. select() builds a unit config
 * for one mediation type, takes the selector, stop conditions, waterfall processors and adapters
 * from the providers, calls selectAd directly on the test thread, and then reads the unit's
 * storage. The other tests go through BaseAdSelectorController or RewardedAdUnit, which fetch the
 * config from the fake repository and report to the recording listener, so they wait with waitFor.
 * State shared across a test is kept in fields: `config` decides what each fetch returns,
 * `appStarted` is the foreground state, and `requested`, `heard` and `events` are appended under
 * their own locks because loads and callbacks may run on other threads.
 */
package ad.selection

import ad.adapter.BaseAdAdapter
import ad.adapter.CreationContext
import ad.adapter.DefaultAdAdapterProvider
import ad.kind.AdService
import adapter.filter.AdapterFilterContext
import adapter.filter.adapterFilterContext
import ads.errors.AdLoadErrorReason
import ads.errors.AdRequestError
import ads.events.AdEventTracker
import ads.mediation.AdType
import ads.mediation.AdUnit2
import ads.registry.ControllerRegistry
import ads.selection.SelectorControllerContext
import android.app.Activity
import android.content.Context
import app.ads.storage.AdStorageControllerImpl
import app.ads2.AppService
import app.rtb.notification.NotificationSender
import com.elvelin.inventory.navidad.core.common.ExecutionContext
import com.elvelin.inventory.navidad.core.common.FinishReason
import com.elvelin.inventory.navidad.core.common.ForegroundState
import com.elvelin.inventory.navidad.core.common.TaskCallback
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.emptyFlow
import lifecycle2.LifecycleEvent
import lifecycle2.LifecycleEventSink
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
import java.util.concurrent.Callable
import ad.adapter.ActivityAdapterInitializer
import ad.adapter.AdEventListener
import ad.display.AdUnitResultProcessorImpl
import ad.display.FullpageAdDisplayController
import ads.rewarded.RewardedAdSelectorController
import ads.rewarded.RewardedAdUnit
import com.elvelin.inventory.navidad.core.display.AdDisplayStrategyProvider
import com.elvelin.sirius.api.RewardedAd
import com.elvelin.sirius.api.RewardedAdListener
import com.elvelin.sirius.api.ShowError
import ads.cache2.AdCacheManager
import ads.cache2.YieldOptimizerFactory
import ads.pricing.SharedPrefsPriceStore
import app.ads.AdCallbackParams
import app.ads.AdLoadListener
import app.display.RunningFlag
import app.errors.ConfigError
import app.errors.Result
import app.errors.SdkError
import app.errors.SelectionError
import app.inventory.config.ConfigInput
import app.inventory.config.ConfigRepository
import app.inventory.config.ConfigState
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.AdCallConfig
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.CacherConfig
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.PriceDiscoveryConfig
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.YieldOptimizerConfig
import com.elvelin.inventory.navidad.o7.config.AdAdapterConfig
import com.elvelin.inventory.navidad.o7.config.AdSelectorConfig
import com.elvelin.inventory.navidad.o7.config.AdUnit
import com.elvelin.inventory.navidad.o7.config.InventoryConfig
import com.elvelin.inventory.navidad.o7.config.StopCondition
import com.elvelin.sirius.api.AdInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import testing.waitFor
import java.math.BigDecimal
import kotlin.time.Duration.Companion.seconds

/**
 * One selection per mediation type, through the selector provider, the processor factory and the adapter provider,
 * over test adapters on three networks: "fills" loads, "fails" answers no-fill, "silent" never answers (a timeout).
 */
@RunWith(RobolectricTestRunner::class)
class SelectionTest {

    /**
     * The Robolectric application context, also used for the filters and the SharedPreferences
     * price store.
     */
    private val context: Context = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Written only inside synchronized(events) in the sink; the tests read it after selectAd has
     * returned.
     */
    private val events = mutableListOf<LifecycleEvent>()

    /** Adapters in the order their loads were requested. */
    private val requested = mutableListOf<String>()

    /**
     * A single executor over MainScope serves the app service, the adapters, the selectors and the
     * cache manager.
     */
    private val executor = testExecutor(MainScope())

    /**
     * Takes the lock on events because lifecycle events may be emitted from selector or loader
     * threads.
     */
    private val sink = object : LifecycleEventSink {
        override fun emit(event: LifecycleEvent) { synchronized(events) { events.add(event) } }
    }

    /** What the config service answers. */
    private var config: Result<InventoryConfig> = Result.Failure(SdkError(ConfigError.FETCH_FAILED_IO))

    /**
     * configFlow stays null, and both fetches return the current `config`, so changing the field
     * between two selections changes what the next one sees. Any call on stateFlow's value throws.
     */
    private val configService = object : ConfigRepository {
        override val configFlow = MutableStateFlow<InventoryConfig?>(null)
        override val stateFlow get() = unused<StateFlow<ConfigState>>()
        override fun updateSource(source: ConfigInput) {}
        override suspend fun fetchRemoteConfig() = config
        override suspend fun fetchCachedConfig() = config
    }

    /**
     * Real arguments are the config service, noConsentUser, the shared executor and the recording
     * sink; the other slots are testing.unused() proxies.
     */
    private val appService = AppService(
        configService, unused(), unused(), unused(), noConsentUser, unused(), unused(), executor, unused(), sink, unused(),
    )

    /**
     * Each adapter's behaviour comes from the network of the factory that built it. adapterName is
     * what `requested` and the storage checks record, and the tests expect it to equal the
     * config's provider id (for example "slow" or "cheap").
     */
    private inner class TestAdapter(creationContext: CreationContext, private val network: String) :
        BaseAdAdapter(creationContext, appService, AdEventTracker(appService)), ActivityAdapterInitializer {
        // Tells the adapter filters which provider network this adapter belongs to.
        override val adapterInfo: AdapterFilterContext
            get() = adapterFilterContext { setProviderNetwork(network) }

        // The request is recorded before any answer, so `requested` lists the order of load
        // requests even for adapters that never answer. A "silent" adapter neither loads nor
        // fails, so its load ends only when the selector's one-second adapter timeout expires.
        override fun onPrepareAd(activity: Activity) {
            synchronized(requested) { requested.add(adapterName) }
            when (network) {
                "fills" -> invokeAdLoaded()
                "fails" -> invokeAdLoadFailed(AdRequestError(AdLoadErrorReason.NO_FILL, "no fill"))
            }
        }

        // Nothing to release, since onPrepareAd allocates nothing.
        override fun cleanupAdapter() {}

        /** A shown ad reports its impression, the reward and its close. */
        override fun attach(activity: Activity, adEventListener: AdEventListener) {
            // Set first, so the invoke calls that follow have a listener to report to.
            setAdEventListener(adEventListener)
            invokeAdShown()
            invokeAdShownCallback()
            // The tracker's reward member ("adp-reward-earned"); BaseAdAdapter has no invoke call that reaches it.
            telemetry.onAdClicked(this)
            // The close comes last, after the shown and reward reports; the rewarded test expects
            // that order.
            invokeAdDismissed(false)
        }
    }

    /**
     * The network id is also the factory's adNetworkId. The factory accepts the DEFAULT, TM and
     * HB_RENDERER implementations, so configs with "TM" or "HB_RENDERER" are built by these same
     * test adapters.
     */
    private inner class TestFactory(override val adNetworkId: String) : BaseAdapterFactory() {
        override val factoryImplementations = setOf(AdService.DEFAULT, AdService.TM, AdService.HB_RENDERER)
        override fun createAdapter(creationContext: CreationContext) = TestAdapter(creationContext, adNetworkId)
    }

    /**
     * Only the "fills", "fails" and "silent" networks have factories, and there is no default,
     * bidding or RTB factory to fall back on.
     */
    private val adapterProvider = DefaultAdAdapterProvider(
        factories = setOf(TestFactory("fills"), TestFactory("fails"), TestFactory("silent")),
        defaultFactory = null,
        defaultBiddingFactory = null,
        rtbAdAdapterFactory = null,
        filterFactory = filterSource(context, appService),
        lifecycleTelemetry = sink,
    )

    /**
     * The first two lambdas both create an AdStorageControllerImpl per unit, so select() and the
     * controller share the unit's storage through getController.
     */
    private val registry = ControllerRegistry(
        { AdStorageControllerImpl(it) }, { AdStorageControllerImpl(it) }, unused(),
    )

    /**
     * Read through foreground.isStarted; tests set it to false to model an app that has not
     * started or is in the background.
     */
    private var appStarted = true

    /**
     * lifecycleEvents is empty, so a change of state can reach the selectors only through
     * isStarted and explicit onAppStart calls.
     */
    private val foreground = object : ForegroundState {
        override val isStarted get() = appStarted
        override val lifecycleEvents = emptyFlow<androidx.lifecycle.Lifecycle.Event>()
    }

    /**
     * Builds selectors from the registry and the adapter provider, builds stop conditions that
     * consult the foreground state, and builds waterfall processors from the registry.
     */
    private val selectorProvider = DefaultSelectorProvider(
        AdSelectorFactory(registry, NotificationSender(), adapterProvider),
        StopConditionFactory(foreground),
        AdProcessorFactory(registry),
    )

    /** What the host's load listener heard. */
    private val heard = mutableListOf<String>()

    /**
     * Records "loaded <adCallId>" or "failed <error code>" under the lock on heard, because the
     * controller calls it off the test thread.
     */
    private val loadListener = object : AdLoadListener {
        override fun onAdLoaded(adInfo: AdInfo, params: AdCallbackParams) { synchronized(heard) { heard.add("loaded ${adInfo.adCallId}") } }
        override fun onError(error: SdkError) { synchronized(heard) { heard.add("failed ${error.code}") } }
    }

    /**
     * The cache manager that selections with a yield config use instead of the selectors; its
     * price store is SharedPreferences in the test context.
     */
    private val cacheManager = AdCacheManager(adapterProvider, YieldOptimizerFactory(SharedPrefsPriceStore(context)), executor, foreground, sink)

    /**
     * Lazy, so the controller is built on first use, after the test has assigned `config`. Its
     * storage is the same registry controller that select() uses for `unit`.
     */
    private val controller by lazy {
        BaseAdSelectorController(
            adapterProvider, selectorProvider, registry.getController(unit), executor, appService, RunningFlag(), foreground, unit, cacheManager,
        )
    }

    /**
     * Runs on Dispatchers.Default so the test thread is free to wait. The returned Deferred lets
     * the concurrency test check whether a selection has ended.
     */
    private fun startSelection() = CoroutineScope(Dispatchers.Default).async { controller.startSelection(activity, loadListener) }

    /**
     * Polls a snapshot taken under the lock until it has at least count entries, and returns that
     * snapshot. For example, heard(2) returns both entries in arrival order.
     */
    private fun heard(count: Int) = waitFor({ synchronized(heard) { heard.toList() } }) { it.size >= count }

    /** A config with the test unit: a hybrid selector over [network]'s adapter, and the given yield config. */
    private fun inventory(
        network: String, yieldConfig: YieldOptimizerConfig? = null, adUnit: AdUnit2 = unit,
        selectorKey: String = MediationType.HYBRID_MEDIATION_01.systemName,
    ) = Result.Success(
        InventoryConfig(
            serializedConfigAdUnits = listOf(
                AdUnit(
                    adSelectorConfigs = mapOf(
                        selectorKey to AdSelectorConfig(
                            adAdapterConfig = listOf(AdAdapterConfig(acAdProviderId = network, ext = null, acFactoryImplementation = "DEFAULT", acSDKId = network)),
                            adStopCondition = listOf(StopCondition.FINITE_ITERATION),
                            adapterLoadTimeout = 1.seconds,
                        ),
                    ),
                    displayName = adUnit.unitId, type = adUnit.adType.typeName, yieldOptimizerConfig = yieldConfig,
                ),
            ),
        ),
    )

    /** Runs one selection of [type]; returns its finish reason and the adapters left in the unit's storage. */
    private fun select(
        type: MediationType,
        adapters: List<NavidAdConfig.AdAdapterConfig> = emptyList(),
        blocks: List<NavidAdConfig.BlockItemConfig>? = null,
        stopConditions: List<String> = listOf("STORAGE_FULL"),
        maxIteration: Int = 1,
    ): Pair<FinishReason?, List<String>?> {
        // With adapterLoadTimeoutSecs = 1, each "silent" adapter in a waterfall costs about one
        // second before the next one is asked.
        val selectorConfig = NavidAdConfig.AdSelectorConfig(
            id = type.systemName, adapterLoadTimeoutSecs = 1, maxIteration = maxIteration, adAdapterConfigs = adapters,
            stopConditions = stopConditions, blockConfig = blocks?.let { NavidAdConfig.BlockConfig(it) },
        )
        val unitConfig = NavidAdConfig.AdUnitConfig(
            unit.unitId, unit.adType, NavidAdConfig.DisplayStrategyConfig("strategy"), mapOf(type.systemName to selectorConfig), 5, true,
        )
        val spec = AdUnitSpec.BaseSpec(unit)
        // single() requires exactly one selector for the single entry in the unit config.
        val selector = selectorProvider.getAdSelectors2(unitConfig, spec, executor).single()
        // The adapters for the selector of this type, built by the test factories from `adapters`
        // or from the block configs.
        val adAdapters = adapterProvider.getSelectorAdapters(unitConfig, spec, type, executor)
        val storage = registry.getController(unit)
        // Runs synchronously and returns the finish reason. The storage is then read in the same
        // thread.
        val result = selector.selectAd(
            activity, unitConfig, adAdapters, selectorProvider.getStopConditions2(selectorConfig),
            selectorProvider.getWaterfallProcessors(selectorConfig, unit, adAdapters, executor),
            storage, appService, SelectorControllerContext(storage, unit, null, 42L, null),
        )
        // The test expectations take a null result here to mean that nothing was stored (no fill).
        // Otherwise the result lists the provider ids of the stored ads.
        return result to storage.retrieveAdResults2(null)?.map { it.adAdapter.adapterName }
    }

    @Test
    fun hybridRunsTheWaterfallInOrderPastTimeoutAndNoFillAndStopsWhenStorageIsFull() {
        val result = select(
            MediationType.HYBRID_MEDIATION_01,
            listOf(config("slow", "silent"), config("empty", "fails"), config("cheap", "fills", 2.0), config("rich", "fills", 5.0)),
        )

        // The first fill is kept; the stop condition holds before the richer adapter is asked.
        assertEquals(FinishReason.FINISHED_FILL to listOf("cheap"), result)
        // "slow" times out after one second, "empty" answers no fill and "cheap" fills. "rich" is
        // never requested, though its score of 5.0 is higher.
        assertEquals(listOf("slow", "empty", "cheap"), requested)
        // Each event becomes "<id> <stop condition or finish reason>", trimmed when both are
        // absent: one start, one storage-full stop and one finish with fill.
        assertEquals(
            listOf("int-selector-started", "int-selector-stopped storage-full", "int-selector-finished finished-fill"),
            events.filter { it.eventId.startsWith("int-selector") }
                .map { "${it.eventId} ${it.data?.stopCondition ?: it.data?.finishReason ?: ""}".trim() },
        )
    }

    @Test
    fun aFiniteIterationStopEndsAnUnfilledSelectionWithNoFillAfterItsRounds() {
        val result = select(
            MediationType.HYBRID_MEDIATION_01, listOf(config("empty", "fails")),
            stopConditions = listOf("FINITE_ITERATION"), maxIteration = 2,
        )

        // No ad is stored, so the storage read gives null.
        assertEquals(FinishReason.FINISHED_NO_FILL to null, result)
        // With maxIteration = 2 and only FINITE_ITERATION, the one failing adapter is asked once
        // in each of the two rounds.
        assertEquals(listOf("empty", "empty"), requested)
    }

    @Test
    fun withoutConfiguredStopConditionsOrWithTheAppInBackgroundNothingLoads() {
        val adapters = listOf(config("cheap", "fills", 2.0))

        // With no configured condition the factory adds NO_CONFIG, which always holds.
        assertEquals(FinishReason.FINISHED_NO_FILL to null, select(MediationType.HYBRID_MEDIATION_01, adapters, stopConditions = emptyList()))
        // The STORAGE_FULL condition now applies, but with the app not started the selection
        // finishes as interrupted.
        appStarted = false
        assertEquals(FinishReason.FINISHED_INTERRUPTED to null, select(MediationType.HYBRID_MEDIATION_01, adapters))
        // Neither selection reached onPrepareAd.
        assertEquals(emptyList<String>(), requested)
    }

    @Test
    fun dynamicHoldsTheFirstFillSkipsLaterSdksAndLetsTailMediationWin() {
        val result = select(
            MediationType.DYNAMIC_MEDIATION_01,
            listOf(config("first", "fills", 1.0), config("later", "fills", 3.0), config("tail", "fills", 2.0, "TM")),
        )

        // "tail", with the TM implementation and a score of 2.0, wins over the held "first" (1.0).
        assertEquals(FinishReason.FINISHED_FILL to listOf("tail"), result)
        // "later" (3.0, DEFAULT) is skipped once "first" has filled; only the TM adapter is asked
        // after it.
        assertEquals(listOf("first", "tail"), requested)
    }

    @Test
    fun optimizedHybridShowsTheCachedRendererWhenItEarnsMoreThanTheNextSdk() {
        val result = select(
            MediationType.OPTIMIZED_HYBRID_MEDIATION_01,
            listOf(config("renderer", "fills", 2.0, "HB_RENDERER"), config("cheap", "fills", 1.0), config("rich", "fills", 5.0)),
        )

        // The HB_RENDERER adapter (score 2.0) beats the next SDK, "cheap" (1.0), so it alone is
        // kept.
        assertEquals(FinishReason.FINISHED_FILL to listOf("renderer"), result)
        // Neither "cheap" nor "rich" is requested, though "rich" scores 5.0.
        assertEquals(listOf("renderer"), requested)
    }

    @Test
    fun optimizedHybridShowsTheCachedRendererOnceThoughItEarnsMoreThanSeveralSdks() {
        val result = select(
            MediationType.OPTIMIZED_HYBRID_MEDIATION_01,
            listOf(config("renderer", "fills", 2.0, "HB_RENDERER"), config("cheap", "fills", 1.0), config("cheaper", "fills", 0.5)),
            stopConditions = listOf("FINITE_ITERATION"),
        )

        // Under FINITE_ITERATION, the renderer (2.0) is still the only stored ad although it beats
        // both 1.0 and 0.5.
        assertEquals(listOf("renderer"), result.second)
    }

    @Test
    fun blockMediationRunsBlocksInOrderAgainstTheBestPriceAndKeepsTheHighest() {
        val result = select(
            MediationType.BLOCK_MEDIATION_MAX_PRICE_01,
            blocks = listOf(
                block("b1", config("one", "fills", 1.0)),
                // Below the clearing price of the first block: never loaded.
                block("b2", config("half", "fills", 0.5)),
                block("b3", config("three", "fills", 3.0)),
            ),
        )

        // b1's "one" fills at 1.0. b2's "half" at 0.5 is below that price, and b3's "three" at 3.0
        // is loaded and kept as the highest.
        assertEquals(FinishReason.FINISHED_FILL to listOf("three"), result)
        // Only the adapters of b1 and b3 are requested.
        assertEquals(listOf("one", "three"), requested)
        // Each event becomes "<suffix after int-selection-block-> <blockId parsed from the context
        // between 'blockId=' and ';'>", plus the finish reason when one is set. All three blocks
        // start in order. b3 finishes first with fill, and then b1 and b2 finish with no fill.
        assertEquals(
            listOf("started b1", "started b2", "started b3", "finished b3 finished-fill", "finished b1 finished-no-fill", "finished b2 finished-no-fill"),
            events.filter { it.eventId.startsWith("int-selection-block") }.map {
                "${it.eventId.removePrefix("int-selection-block-")} ${it.data?.context?.substringAfter("blockId=")?.substringBefore(";")}" +
                    (it.data?.finishReason?.let { reason -> " $reason" } ?: "")
            },
        )
    }

    @Test
    fun aBlockLoadsItsAdaptersInTheirConfiguredOrder() {
        val result = select(
            MediationType.BLOCK_MEDIATION_MAX_PRICE_01,
            blocks = listOf(block("b1", config("first", "fails", 3.0), config("second", "fills", 1.0))),
        )

        // Inside a block the configured order counts, not the score. "first" (3.0) is asked,
        // fails, and "second" (1.0) fills.
        assertEquals(FinishReason.FINISHED_FILL to listOf("second"), result)
        assertEquals(listOf("first", "second"), requested)
    }

    @Test
    fun withoutAYieldConfigTheControllerRunsTheSelectorsAndTellsTheHostTheAdLoaded() {
        // A config with no yield config, so the controller fetches it from the repository and runs
        // the selectors.
        config = inventory("fills")

        startSelection()

        // The ad call id the host hears is the provider id, which inventory() sets to the network,
        // "fills".
        assertEquals(listOf("loaded fills"), heard(1))
        assertEquals(listOf("fills"), requested)
    }

    @Test
    fun aUnitWithAYieldConfigLoadsThroughTheAdCacheInsteadOfTheSelectors() {
        // The selector's own adapter is "fails". The yield config's single ad call "cached" is on
        // the "fills" network and has a grace timeout of 0.
        config = inventory(
            "fails",
            YieldOptimizerConfig(
                listOf(AdCallConfig(networkId = "fills", adCall = "cached", factoryImplementation = "DEFAULT", pricePoint = BigDecimal.ONE)),
                CacherConfig(timeoutGraceSeconds = 0),
                PriceDiscoveryConfig(adCallOrder = listOf("cached")),
            ),
        )

        startSelection()

        // The host hears the cached ad call's id, not the selector adapter's.
        assertEquals(listOf("loaded cached"), heard(1))
        // The selector adapter "fails" is never requested; only the cache's ad call is.
        assertEquals(listOf("cached"), requested)
    }

    @Test
    fun aSecondSelectionWhileOneRunsIsRefused() {
        // A "silent" adapter keeps the first selection running until its one-second timeout.
        config = inventory("silent")
        val first = startSelection()
        // Waits until the first selection has asked its adapter, so the second one starts while
        // the first is still running.
        waitFor({ synchronized(requested) { requested.toList() } }) { it.isNotEmpty() }

        val second = startSelection()

        // The second selection ends while the first is still waiting on its adapter.
        assertEquals(true, waitFor({ second.isCompleted }) { it })
        assertEquals(false, first.isCompleted)
        // The first one ends on its adapter's timeout; only it reaches the host.
        assertEquals(listOf("failed ${SelectionError.NO_FILL}"), heard(1))
        // One request in total, so the refused selection asked no adapter.
        assertEquals(listOf("silent"), requested)
    }

    @Test
    fun aConfigFailureReachesTheHostAsALoadFailureAndFreesTheControllerForTheNextSelection() {
        // `config` still holds its starting failure, so this selection ends with FETCH_FAILED_IO.
        startSelection()
        assertEquals(listOf("failed ${ConfigError.FETCH_FAILED_IO}"), heard(1))

        // The next fetch returns a valid config.
        config = inventory("fills")
        startSelection()

        // The second selection loads, so the failed one did not leave the controller marked as
        // running.
        assertEquals(listOf("failed ${ConfigError.FETCH_FAILED_IO}", "loaded fills"), heard(2))
    }

    @Test
    fun aSelectorWithoutItsConfigReachesTheHostAsALoadFailureAndFreesTheControllerForTheNextSelection() {
        // The selector is found by its name in any case, its config only under its system name.
        config = inventory("fills", selectorKey = MediationType.HYBRID_MEDIATION_01.name)
        // The selector config is stored under the enum name, so the lookup by system name finds
        // nothing.
        startSelection()
        assertEquals(listOf("failed ${SelectionError.INVALID_CONFIG}"), heard(1))

        config = inventory("fills")
        startSelection()

        // The INVALID_CONFIG failure did not leave the controller marked as running.
        assertEquals(listOf("failed ${SelectionError.INVALID_CONFIG}", "loaded fills"), heard(2))
    }

    /** The rewarded unit's selector and the rewarded ad over it, as the SDK builds them; load() runs in [scope]. */
    private fun rewarded(scope: CoroutineScope): Pair<RewardedAdSelectorController, RewardedAd> {
        // Sets `config` to a unit of this rewarded type, so the repository serves the rewarded
        // unit's config.
        val rewardedUnit = AdUnit2("rewarded-1", AdType.REWARDED)
        config = inventory("fills", adUnit = rewardedUnit)
        // The same adapter provider, selector provider, registry, executor and cache manager as
        // the interstitial controller, with its own RunningFlag.
        val selector = RewardedAdSelectorController(
            adapterProvider, selectorProvider, registry.getController(rewardedUnit), executor, appService, RunningFlag(), foreground,
            rewardedUnit, cacheManager,
        )
        // The display controller resolves the display strategy and results through the same
        // registry, so it finds what the selector stored.
        val display = FullpageAdDisplayController(
            AdDisplayStrategyProvider(registry), AdUnitResultProcessorImpl(registry), executor, appService, rewardedUnit,
        )
        // load() is launched in the scope given here; Dispatchers.Unconfined is passed as the
        // second dispatcher.
        return selector to RewardedAdUnit(rewardedUnit, selector, display, scope, Dispatchers.Unconfined, sink)
    }

    @Test
    fun aRewardedAdLoadedBeforeTheAppStartedReachesTheHostsListenerOnceItStarts() {
        // With Unconfined, load runs in the calling thread until its first suspension.
        val (selector, rewarded) = rewarded(CoroutineScope(Dispatchers.Unconfined))
        rewarded.listener = object : RewardedAdListener {
            override fun onRewardedAdLoaded(adInfo: AdInfo) { synchronized(heard) { heard.add("loaded ${adInfo.adCallId}") } }
        }
        appStarted = false
        // Loaded while the foreground state still reports the app as not started.
        rewarded.load(activity)

        appStarted = true
        // onAppStart is the only start signal, because the foreground's event flow is empty.
        selector.onAppStart()

        assertEquals(listOf("loaded fills"), heard(1))
    }

    @Test
    fun aLoadBeforeTheAppStartedKeepsItsActivityAndLoadsOnceItStarts() {
        // As the splash, hot splash and native units load: through loadAd alone, with no setActivity of their own.
        config = inventory("fills")
        appStarted = false
        // loadAd is suspending, so it runs under runBlocking; the app is not started when it is
        // called.
        runBlocking { controller.loadAd(activity, loadListener) }

        appStarted = true
        // The load must use the activity kept from loadAd, since this test never passes one again.
        controller.onAppStart()

        // The listener hears the load only after the start.
        assertEquals(listOf("loaded fills"), heard(1))
    }

    @Test
    fun aRewardedAdLoadsThroughItsSelectorShowsInAnActivityAndReportsTheReward() {
        // The Default scope runs load off the test thread, so heard(1) waits for it.
        val rewarded = rewarded(CoroutineScope(Dispatchers.Default)).second
        rewarded.listener = object : RewardedAdListener {
            override fun onRewardedAdLoaded(adInfo: AdInfo) { synchronized(heard) { heard.add("loaded ${adInfo.adCallId}") } }
            override fun onRewardedAdShown(adInfo: AdInfo) { heard.add("shown ${adInfo.adCallId}") }
            override fun onRewardedAdRewardEarned(adInfo: AdInfo) { heard.add("reward ${adInfo.adCallId}") }
            override fun onRewardedAdClosed(adInfo: AdInfo) { heard.add("closed ${adInfo.adCallId}") }
            override fun onRewardedAdShowFailed(info: AdInfo?, error: ShowError) { heard.add("failed $error") }
        }

        rewarded.load(activity)
        assertEquals(listOf("loaded fills"), heard(1))
        // show reaches TestAdapter.attach, which reports shown, the reward (through
        // telemetry.onAdClicked) and the close, in that order.
        rewarded.show(activity)

        // Each callback carries the same ad call id, "fills".
        assertEquals(listOf("loaded fills", "shown fills", "reward fills", "closed fills"), heard(4))
    }

    /**
     * The id becomes the adProviderId, which is the name recorded in `requested` and in storage.
     * The network chooses the test factory, the score ranks the adapter, and the implementation
     * chooses DEFAULT, TM or HB_RENDERER.
     */
    private fun config(id: String, network: String, score: Double = 0.0, implementation: String = "DEFAULT") =
        NavidAdConfig.AdAdapterConfig(sdkId = network, adProviderId = id, factoryImplementation = implementation, score = score)

    /**
     * Keeps the adapters in the order they are given, which the block-order test depends on.
     */
    private fun block(id: String, vararg adapters: NavidAdConfig.AdAdapterConfig) =
        NavidAdConfig.BlockItemConfig(id, "sdk_waterfall", 1.0, adapters.toList())

    private companion object {
        // The single interstitial unit that select() and the lazy controller use; the registry
        // keeps one storage controller for it.
        val unit = AdUnit2("interstitial-1", AdType.INTERSTITIAL)
    }
}
