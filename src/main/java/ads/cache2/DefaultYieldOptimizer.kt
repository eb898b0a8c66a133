/*
 * Runs a yield-optimized ad load for one ad unit and reports how it finished as a FinishReason.
 * loadAd validates the config, then builds the components, loader and cacher once under a lock. It
 * registers a builder that turns each AdCall into an AdRequestContext, then suspends until the
 * cacher's load callback reports a ready ad or a fill result. A later loadAd with a different
 * config rebuilds the components and reconfigures the same cacher in place; a failed rebuild keeps
 * the current ones. Revenue, close, release and destroy calls go to the cacher once it exists, and
 * the companion wires new cachers to storage and telemetry.
 */
package ads.cache2

import ad.adapter.AdAdapter
import ad.adapter.AdAdapterProvider
import adinfo.AdInfoRecord
import ads.cache.AdCacher
import ads.cache.AdCallListener
import ads.cache.AdEventListener
import ads.cache.AdLoader
import ads.cache.AdTimestampListener
import ads.cache.DefaultAdLoader
import ads.cache.FillResult
import ads.events.LifecycleTelemetry
import ads.mediation.AdUnit2
import ads.pricing.AdCall
import ads.pricing.OutputExt
import ad.selection.AdRequestContext
import ad.selection.AdUnitSpec
import ads.selection.SelectionContext
import ads.selection.SelectorControllerContext
import app.ads.storage.AdStorageController
import app.ads2.AppService
import app.rtb.notification.BidData
import android.app.Activity
import com.elvelin.inventory.navidad.core.common.FinishReason
import com.elvelin.inventory.navidad.core.common.ForegroundState
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.YieldOptimizerConfig
import com.elvelin.inventory.navidad.o7.config.AdUnit
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import com.elvelin.sirius.api.AdInfo
import lifecycle2.LifecycleEventSink
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * yield optimizer entry point.
 *
 * lazily builds the cacher and ad loader on the first selection and reconfigures the cacher
 * when the yield optimizer config changes.
 */
class DefaultYieldOptimizer(
    private val adAdapterRegistry: AdAdapterProvider,
    private val cacherConfigurationFactory: YieldOptimizerFactory,
    private val adLoaderFactory: AdLoaderFactory,
    private val cacherFactory: CacherFactory,
) : YieldAdController {
    /**
     * builds the loader handed to a new cacher; it is called only on the first successful
     * initialization, and reconfiguration keeps that loader.
     */
    fun interface AdLoaderFactory {
        fun createAdLoader(): AdEventListener
    }

    /**
     * receives freshly built components and loader; the observer it gets forwards to whatever
     * listener is current, so a later setListener still reaches it.
     */
    fun interface CacherFactory {
        fun createCacher(
            components: CacherComponents,
            adLoader: AdEventListener,
            adUnit: AdUnit2?,
            adStorageController: AdStorageController,
            bestLoadedAdObserver: BestAdListener,
        ): AdCacher
    }

    /**
     * non-null once initialization has succeeded and never reset to null here, so it marks the
     * initialized state; it is written only inside the lock.
     */
    @Volatile
    private var cachedComponents: CacherComponents? = null

    /**
     * set together with the cacher; loadAd reads it outside the lock, which is why the field is
     * volatile.
     */
    @Volatile
    private var adLoader: AdEventListener? = null

    /**
     * stays null until the first successful initialization, so the forwarding methods below do
     * nothing before then.
     */
    @Volatile
    private var cacher: AdCacher? = null

    /**
     * config the current components were built from; an equals check against it decides whether
     * loadAd must rebuild.
     */
    @Volatile
    private var cachedConfig: YieldOptimizerConfig? = null

    /**
     * read at each best-ad notification and may be null, in which case the notification is
     * dropped.
     */
    @Volatile
    private var bestLoadedAdObserver: BestAdListener? = null

    /**
     * guards the check-then-create in ensureInitialized so concurrent loads cannot build two
     * cachers.
     */
    private val lock = Any()

    // builds the cacher components, or null when no usable adapters are configured
    private fun createComponents(
        adUnit: AdUnit,
        config: YieldOptimizerConfig,
        adUnitConfig: NavidAdConfig.AdUnitConfig,
        publisherAdConfig: AdUnitSpec,
    ): CacherComponents? {
        val factories =
            adAdapterRegistry.getYieldAdapterFactories(
                adUnitConfig,
                publisherAdConfig,
                config.adAdapterConfigs,
            )
        // when no adapter matches, there is nothing to optimize; first initialization then reports
        // NO_ADAPTERS and a refresh keeps the current components.
        if (factories.isEmpty()) return null

        // the unit id and priority networks come from the ad unit, and the rest from the config
        // and the matched factories.
        val created =
            cacherConfigurationFactory.createYieldOptimizer(
                adUnitId = adUnit.toAdInfo().unitId,
                config = config,
                adapterFactories = factories,
                priorityNetworks = adUnit.displayStrategy.priorityNetworks,
            )

        // the factory can still produce no adapters or no ad calls, and either case is treated the
        // same as having no adapters.
        if (created.adapterFactories.isEmpty() || created.configuration.adCalls.isEmpty()) return null

        return created
    }

    /**
     * returns the unchanged, refreshed or newly built components, or null when none could be
     * built; exceptions are caught only on the refresh path and otherwise reach loadAd.
     */
    private fun ensureInitialized(
        adUnit: AdUnit,
        config: YieldOptimizerConfig,
        adUnitConfig: NavidAdConfig.AdUnitConfig,
        publisherAdConfig: AdUnitSpec,
        adStorageController: AdStorageController,
    ): CacherComponents? = synchronized(lock) {
        cachedComponents?.let { existing ->
            val configChanged =
                config != cachedConfig
            // same config means the existing cacher is reused without touching the factories.
            if (!configChanged) return existing

            val refreshed =
                try {
                    // on a null rebuild, cachedConfig is left as it was, so the next load with
                    // this config tries the rebuild again.
                    createComponents(adUnit, config, adUnitConfig, publisherAdConfig) ?: return existing
                } catch (e: IllegalArgumentException) {
                    log("ensureInitialized: invalid refreshed YO config, keeping current - ${e.message}")
                    return existing
                } catch (e: CancellationException) {
                    // java.util.concurrent.CancellationException extends IllegalStateException, so
                    // it must be caught and rethrown before the IllegalStateException branch would
                    // swallow it.
                    throw e
                } catch (e: IllegalStateException) {
                    log(
                        "ensureInitialized: invalid refreshed YO config, keeping current - " +
                            "${e::class.simpleName}: ${e.message}",
                    )
                    return existing
                }
            // the same cacher and loader are kept; only configuration, price discovery and adapter
            // factories are swapped.
            cacher?.reconfigure(
                configuration = refreshed.configuration,
                priceDiscovery = refreshed.priceDiscovery,
                adapterFactories = refreshed.adapterFactories,
            )
            log(
                "ensureInitialized: reconfigured adUnit=${adUnit.toAdInfo().unitId}, " +
                    "adapterFactories=${refreshed.adapterFactories.size}",
            )
            // the stored state changes only after reconfigure returned, so a throwing reconfigure
            // leaves the previous config recorded.
            cachedComponents = refreshed
            cachedConfig = config
            return refreshed
        }

        // a null result stores nothing, so the next loadAd retries full initialization.
        val components = createComponents(adUnit, config, adUnitConfig, publisherAdConfig) ?: return null
        // the loader is created first because the cacher takes it as a constructor argument.
        val initializedLoader = adLoaderFactory.createAdLoader()
        val initializedCacher =
            cacherFactory.createCacher(
                components = components,
                adLoader = initializedLoader,
                adUnit = adUnit.toAdInfo(),
                adStorageController = adStorageController,
                bestLoadedAdObserver = BestAdListener { bestAdInfo ->
                    notifyBestLoadedAd(bestAdInfo)
                },
            )
        log("ensureInitialized: adUnit=${adUnit.toAdInfo().unitId}, adapterFactories=${components.adapterFactories.size}")
        // fields are assigned only after both factories returned, so a throwing factory leaves the
        // optimizer uninitialized.
        cachedComponents = components
        adLoader = initializedLoader
        cacher = initializedCacher
        cachedConfig = config
        return components
    }

    private fun notifyBestLoadedAd(bestAdInfo: AdInfo?) {
        bestLoadedAdObserver?.onBestLoadedAdChanged(bestAdInfo)
    }

    private fun log(message: String) {
        YieldOptimizerLog.info("DefaultYieldOptimizer", message)
    }

    override fun setListener(listener: BestAdListener?) {
        bestLoadedAdObserver = listener
    }

    /**
     * suspends until the cacher reports one outcome; only the first outcome counts.
     */
    override suspend fun loadAd(
        activity: Activity,
        adUnit: AdUnit,
        config: YieldOptimizerConfig,
        adUnitConfig: NavidAdConfig.AdUnitConfig,
        publisherAdConfig: AdUnitSpec,
        adStorageController: AdStorageController,
        appServices: AppService,
        selectorControllerContext: SelectorControllerContext,
    ): FinishReason {
        // checked before initialization, so an empty adapter list never reconfigures an existing
        // cacher.
        if (config.adAdapterConfigs.isEmpty()) return FinishReason.NO_ADAPTERS
        // invalid-config exceptions map to INVALID_CONFIG, and a null result from
        // ensureInitialized maps to NO_ADAPTERS.
        val components =
            try {
                ensureInitialized(
                    adUnit = adUnit,
                    config = config,
                    adUnitConfig = adUnitConfig,
                    publisherAdConfig = publisherAdConfig,
                    adStorageController = adStorageController,
                )
            } catch (e: IllegalArgumentException) {
                log("startSelection: invalid YO config - ${e.message}")
                return FinishReason.INVALID_CONFIG
            } catch (e: CancellationException) {
                throw e
            } catch (e: IllegalStateException) {
                log(
                    "startSelection: invalid YO config - " +
                        "${e::class.simpleName}: ${e.message}",
                )
                return FinishReason.INVALID_CONFIG
            } ?: return FinishReason.NO_ADAPTERS

        // non-null components imply both fields were set; if not, the IllegalStateException thrown
        // here is not caught by this method.
        val cacher = checkNotNull(cacher) { "cacher must exist after ensureInitialized" }
        val loader = checkNotNull(adLoader) { "loader must exist after ensureInitialized" }

        // one selection context is shared by every ad call built during this load, with no
        // selector id and a zero selection id override.
        val contextToPass =
            SelectionContext(
                selectorControllerContext = selectorControllerContext,
                adSelectorId = null,
                adStorageController = adStorageController,
                isConditionMet = false,
                adType = adUnit.toAdInfo().adType,
                selectionIdOverride = 0L,
            )
        // a fresh counter per load, so the first built request gets index 0, the next 1, and so
        // on.
        val requestIdCounter = AtomicInteger(0)

        // the builder is registered before cacher.load is called; the loader passes it each AdCall
        // and an optional reference price.
        loader.onAdShowRequested(activity) { ext, referencePrice ->
            buildAdCall(
                requestIdCounter = requestIdCounter,
                adUnit = adUnit,
                contextToPass = contextToPass,
                cacher = cacher,
                ext = ext,
                referencePrice = referencePrice,
            )
        }

        return try {
            // the floor price comes from the custom parameters and is null when absent or
            // unparsable.
            suspendCancellableCoroutine<FinishReason> { cont ->
                cacher.load(selectorControllerContext.customParameters.getFloorPrice(),
                object :
                    AdCallListener {
                    override fun onAdReady(
                        adInfo: AdInfoRecord,
                        adapter: AdAdapter,
                    ) {
                        // the isActive check stops a second callback, or one after cancellation,
                        // from resuming the continuation again.
                        if (cont.isActive) {
                            cont.resume(FinishReason.FINISHED_FILL)
                        }
                    }

                    // every FillResult case maps to a distinct finish reason, and any Failed
                    // variant becomes FINISHED_FAIL.
                    override fun onLoadResult(error: FillResult) {
                        if (cont.isActive) {
                            cont.resume(
                                when (error) {
                                    FillResult.NoFill -> FinishReason.FINISHED_NO_FILL
                                    FillResult.Timeout -> FinishReason.FINISHED_TIMEOUT
                                    is FillResult.Failed -> FinishReason.FINISHED_FAIL
                                },
                            )
                        }
                    }
                })
            }
        } catch (_: CancellationException) {
            // cancellation while waiting is reported as FINISHED_INTERRUPTED rather than rethrown.
            FinishReason.FINISHED_INTERRUPTED
        }
    }

    /**
     * only AdMob output supplies a waterfall ceiling and only AdMobPro supplies mediation group
     * fields; any other output leaves all three null.
     */
    private fun buildAdCall(
        requestIdCounter: AtomicInteger,
        adUnit: AdUnit,
        contextToPass: SelectionContext,
        cacher: AdCacher,
        ext: AdCall,
        referencePrice: BigDecimal?,
    ): AdRequestContext {
        val ceil =
            (ext.outputExt as? OutputExt.AdMob)?.ceil
        (ext.outputExt as? OutputExt.AdMobPro)?.let { extAdMob ->
            log(
                "requestContext: AdMobPro adCallID=${ext.id}, mediationGroup='${extAdMob.mediationGroupId}'@${extAdMob.mediationGroupPrice}",
            )
        }

        // getAndIncrement is atomic, so calls built concurrently still get distinct indices.
        val itemId = requestIdCounter.getAndIncrement()
        // the reference price becomes the block floor as a double, so a reference of 1.25 gives
        // 1.25, and a null reference gives null.
        return AdRequestContext(
                adUnit = adUnit.toAdInfo(),
                selectionContext = contextToPass,
                requestIndex = itemId,
                rtbContexts =
                listOf(
                    BidData(),
                ),
                isRtbDataConsumer = true,
                blockFloorPrice = referencePrice?.toDouble(),
                adMobWaterfallCeil = ceil?.toDouble(),
                adMobProMediationGroupId = (ext.outputExt as? OutputExt.AdMobPro)?.mediationGroupId,
                adMobProMediationGroupPrice = (ext.outputExt as? OutputExt.AdMobPro)?.mediationGroupPrice?.toDouble(),
            ).also { auctionInput ->
                auctionInput.creativeId = cacher.instanceId
            }
    }

    /**
     * before initialization there is no cacher, and the revenue is dropped.
     */
    override fun reportRevenue(adProviderId: String, revenue: BigDecimal) {
        cacher?.markAdRevenue(adProviderId, revenue)
    }

    /**
     * forwards to the cacher's markShowRequested; before initialization it does nothing.
     */
    override fun destroy() {
        cacher?.markShowRequested()
    }

    override fun notifyAdClosed(adProviderId: String, onProcessed: (Boolean) -> Unit) {
        // with no cacher yet, the callback is invoked right away with false so the caller is never
        // left waiting.
        cacher?.deactivateAdCall(adProviderId, onProcessed) ?: onProcessed(false)
    }

    /**
     * before initialization this does nothing.
     */
    override fun releaseAd(adProviderId: String) {
        cacher?.markAdShown(adProviderId)
    }

    companion object {
        /**
         * each call of the returned factory creates a new DefaultAdLoader on the given executor.
         */
        fun createAdLoaderFactory(taskExecutorService: TaskExecutor) = AdLoaderFactory { createAdLoader(taskExecutorService) }

        /**
         * captures scope, foreground state, telemetry and dispatcher, with the main dispatcher as
         * default, and combines them with the per-unit arguments each time a cacher is made.
         */
        fun createCacherFactory(
            parentScope: CoroutineScope,
            appLifecycleProvider: ForegroundState,
            lifecycleTelemetry: LifecycleEventSink,
            mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
        ) = CacherFactory { components, adLoader, adUnit, adStorageController, bestLoadedAdObserver ->
            createCacher(
                appLifecycleProvider = appLifecycleProvider,
                lifecycleTelemetry = lifecycleTelemetry,
                parentScope = parentScope,
                mainDispatcher = mainDispatcher,
                components = components,
                adLoader = adLoader,
                adUnit = adUnit,
                adStorageController = adStorageController,
                bestLoadedAdObserver = bestLoadedAdObserver,
            )
        }

        /**
         * copies the built components into the cacher and adds storage and purge callbacks bound
         * to the same storage controller.
         */
        private fun createCacher(
            appLifecycleProvider: ForegroundState,
            lifecycleTelemetry: LifecycleEventSink,
            parentScope: CoroutineScope,
            mainDispatcher: CoroutineDispatcher,
            components: CacherComponents,
            adLoader: AdEventListener,
            adUnit: AdUnit2?,
            adStorageController: AdStorageController,
            bestLoadedAdObserver: BestAdListener,
        ): AdCacher = AdCacher(
            configuration = components.configuration,
            priceDiscovery = components.priceDiscovery,
            adLoader = adLoader,
            appLifecycleProvider = appLifecycleProvider,
            adapterFactories = components.adapterFactories,
            retriever = components.retriever,
            cachedAdObserver = createAdapterConsumer(adStorageController),
            purgedAdObserver = createPurgeCallback(adStorageController, lifecycleTelemetry),
            bestLoadedAdObserver = bestLoadedAdObserver,
            parentScope = parentScope,
            mainDispatcher = mainDispatcher,
            adUnit = adUnit,
            timeoutGraceEmaStore = components.timeoutGraceEmaStore,
        )

        private fun createAdLoader(taskExecutorService: TaskExecutor): AdEventListener = DefaultAdLoader(taskExecutorService)

        /**
         * the cacher calls this with each loaded adapter, and it goes to storage with the consumed
         * callback attached.
         */
        fun createAdapterConsumer(adStorageController: AdStorageController) = AdLoader { adapter, priceDiscovery, onConsumed ->
            consumeAdapter(
                adStorageController = adStorageController,
                adapter = adapter,
                priceDiscovery = priceDiscovery,
                onConsumed = onConsumed,
            )
        }

        private fun consumeAdapter(
            adStorageController: AdStorageController,
            adapter: AdAdapter,
            priceDiscovery: BigDecimal,
            onConsumed: () -> Unit,
        ) {
            adStorageController.addAdCallResult2(adapter, onConsumed)
        }

        /**
         * the cacher calls this when an adapter's cached ad is purged.
         */
        fun createPurgeCallback(
            adStorageController: AdStorageController,
            lifecycleTelemetry: LifecycleEventSink,
        ) = AdTimestampListener { adapter, timestampMs ->
            purgeAdapterCache(
                adStorageController = adStorageController,
                lifecycleTelemetry = lifecycleTelemetry,
                adapter = adapter,
                timestampMs = timestampMs,
            )
        }

        private fun purgeAdapterCache(
            adStorageController: AdStorageController,
            lifecycleTelemetry: LifecycleEventSink,
            adapter: AdAdapter,
            timestampMs: Long,
        ) {
            // expires stored results for this adapter's name, with a selection timeout of zero.
            adStorageController.expireAdResultForSelection2(
                selectionTimeout = 0,
                adapterName = adapter.adapterName,
            )
            // the purge timestamp is sent as the event's duration field.
            lifecycleTelemetry.emit(
                LifecycleTelemetry.buildEventPayload(
                    eventId = "int-ad-cache-purge",
                    adAdapter = adapter,
                    durationMillis = timestampMs,
                ),
            )
        }
    }
}
