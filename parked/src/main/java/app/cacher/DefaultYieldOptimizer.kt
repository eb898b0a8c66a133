/*
 * Lazily builds one ad loader and one ad cacher per optimizer, then runs selection cycles against
 * them. The first successful `ensureInitialized` creates the components, loader and cacher under
 * `lock`. A later call with a different config rebuilds only the components and pushes them into
 * the existing cacher through `reconfigure`. `startSelection` installs a request-context builder
 * on the loader, starts `cacher.load` and suspends until `FillCallback` maps the load outcome to a
 * `FinishReason`. The revenue, show and close overrides forward to the cacher and do nothing until
 * it exists. The companion builds the factories that connect the cacher to storage and lifecycle
 * telemetry.
 */
package app.cacher

import android.app.Activity
import androidx.annotation.RestrictTo
import ads.adapter.AdAdapter
import ads.adapter.AdAdapterFactory
import ads.cache.AdCacher
import ads.cache.AdConsumer
import ads.cache.AdEventListener
import ads.cache.AdLoadListener
import ads.cache.AdLoaderImpl
import ads.cache.AdResult
import ads.cache.PurgedAdObserver
import ads.info.AdInfo2
import ads.pricing.PriceCeiling
import ads.selection.AdFormat
import ads.selection.AdRequestContext
import ads.selector.SelectionContext
import ads.selector.SelectorControllerContext
import ad.storage.AdStorageController
import ads.unit.AdUnit2
import app.bidding.rtb.BidResponseData
import app.service2.AppService
import com.elvelin.inventory.navidad.core.common.FinishReason
import com.elvelin.inventory.navidad.core.common.LifecycleEvents
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.YieldOptimizerConfig
import com.elvelin.inventory.navidad.o7.config.AdUnit
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import telemetry.LifecycleTelemetry
import telemetry.events.createAdapterEvent
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

/** Default [YieldOptimizer] implementation. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class DefaultYieldOptimizer(
    private val adAdapterRegistry: AdAdapterFactory,
    private val cacherConfigurationFactory: CacherConfigurationFactory,
    private val adLoaderFactory: AdLoaderFactory,
    private val cacherFactory: CacherFactory,
) : YieldOptimizer {

    /** Non-null once [ensureInitialized] returns non-null. */
    @Volatile
    private var components: CacherComponents? = null
    /** Non-null once [ensureInitialized] returns non-null. */
    @Volatile
    private var adLoader: AdEventListener? = null
    /** Non-null once [ensureInitialized] returns non-null. */
    @Volatile
    private var cacher: AdCacher? = null
    /**
     * Holds the config that produced the current components, compared with `!=` to detect a
     * refresh. It changes only when a build succeeds, so a refresh that fails is retried on the
     * next call.
     */
    @Volatile
    private var lastConfig: YieldOptimizerConfig? = null

    /**
     * Serializes the check-then-build in `ensureInitialized`, so concurrent selections create a
     * single loader and cacher. The fields are volatile so that lock-free readers such as
     * `recordRevenue` see the assignments.
     */
    private val lock = Any()

    /**
     * Invoked only on the first successful initialization, because a config refresh keeps the
     * existing loader.
     */
    fun interface AdLoaderFactory {
        fun create(): AdEventListener
    }

    /**
     * Invoked once, with the first components; later config changes reach the cacher through
     * `reconfigure` instead.
     */
    fun interface CacherFactory {
        fun createCacher(
            components: CacherComponents,
            adLoader: AdEventListener,
            adUnit: AdUnit2?,
            adStorageController: AdStorageController,
        ): AdCacher
    }

    /**
     * Returns null when there is nothing to run: no adapter factories from the registry, or
     * components without adapter factories or slots. Exceptions thrown by either factory propagate
     * to the caller.
     */
    private fun buildComponents(
        adUnit: AdUnit,
        config: YieldOptimizerConfig,
        adUnitConfig: NavidAdConfig.AdUnitConfig,
        publisherAdConfig: AdFormat,
    ): CacherComponents? {
        val adapterFactories = adAdapterRegistry.createYieldAdapters(adUnitConfig, publisherAdConfig, config.adapters)
        if (adapterFactories.isEmpty()) return null

        val result = cacherConfigurationFactory.createCacherComponents(
            ad_unit_id = adUnit.descriptor.id,
            config = config,
            adapterFactories = adapterFactories,
            adUnitConfig = adUnit.settings.adUnitConfig,
        )
        // The result is checked again because the configuration factory may return fewer adapter
        // factories than it was given, or no slots.
        if (result.adapterFactories.isEmpty() || result.configuration.slots.isEmpty()) return null
        return result
    }

    /**
     * Takes one of three paths. With no components it builds everything. With an unchanged config
     * it returns the existing components. With a changed config it tries a rebuild and falls back
     * to the existing components on null or a config exception. For example, config A gives
     * components C1, and config B then gives C2, which is applied to the running cacher. If config
     * C later fails, C1 or C2 stays in use and `lastConfig` remains B.
     */
    private fun ensureInitialized(
        adUnit: AdUnit,
        config: YieldOptimizerConfig,
        adUnitConfig: NavidAdConfig.AdUnitConfig,
        publisherAdConfig: AdFormat,
        adStorageController: AdStorageController,
    ): CacherComponents? = synchronized(lock) {
        components?.let { existing ->
            if (config != lastConfig) {
                // A broken refreshed config keeps the components that are already running.
                val refreshed = try {
                    buildComponents(adUnit, config, adUnitConfig, publisherAdConfig)
                } catch (exception: IllegalArgumentException) {
                    log("ensureInitialized: invalid refreshed YO config, keeping current - ${exception.message}")
                    null
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: IllegalStateException) {
                    log("ensureInitialized: invalid refreshed YO config, keeping current - ${exception::class.simpleName}: ${exception.message}")
                    null
                }
                // Only the cacher is reconfigured; the loader and the cacher object stay the same,
                // so state already attached to them carries over.
                refreshed?.let { newComponents ->
                    cacher?.reconfigure(newComponents.configuration, newComponents.priceDiscovery, newComponents.adapterFactories)
                    log("ensureInitialized: reconfigured adUnit=${adUnit.descriptor.id}, adapterFactories=${newComponents.adapterFactories.size}")
                    components = newComponents
                    lastConfig = config
                    newComponents
                } ?: existing
            } else {
                existing
            }
        } ?: buildComponents(adUnit, config, adUnitConfig, publisherAdConfig)?.also { newComponents ->
            val newAdLoader = adLoaderFactory.create()
            // The fields are assigned only after both factories return, so a factory that throws
            // leaves everything null and the next call retries from scratch.
            val newCacher = cacherFactory.createCacher(newComponents, newAdLoader, adUnit.descriptor, adStorageController)
            log("ensureInitialized: adUnit=${adUnit.descriptor.id}, adapterFactories=${newComponents.adapterFactories.size}")
            components = newComponents
            adLoader = newAdLoader
            cacher = newCacher
            lastConfig = config
        }
    }

    private fun log(msg: String) {
        Logger2.debug(tag = "DefaultYieldOptimizer", message = msg)
    }

    /**
     * Has no effect before the first successful initialization.
     */
    override fun recordRevenue(adProviderId: String, revenue: BigDecimal) {
        cacher?.markAdRevenue(adProviderId, revenue)
    }

    override fun releaseProvider(adProviderId: String) {
        cacher?.markAdShown(adProviderId)
    }

    override fun flush() {
        cacher?.markShowRequested()
    }

    /**
     * Reports false when no cacher exists yet; otherwise the cacher decides and invokes
     * `onProcessed` itself.
     */
    override fun notifyAdClosed(adProviderId: String, onProcessed: (Boolean) -> Unit) {
        val cacher_ = cacher
        if (cacher_ == null) {
            onProcessed(false)
            return
        }
        cacher_.deactivateAdCall(adProviderId, onProcessed)
    }

    @Suppress("ReturnCount")
    override suspend fun startSelection(
        activity: Activity,
        adUnit: AdUnit,
        config: YieldOptimizerConfig,
        adUnitConfig: NavidAdConfig.AdUnitConfig,
        publisherAdConfig: AdFormat,
        adStorageController: AdStorageController,
        appServices: AppService,
        selectorControllerContext: SelectorControllerContext,
    ): FinishReason {
        // Returns before taking the lock when the config lists no adapters.
        if (config.adapters.isEmpty()) return FinishReason.NO_ADAPTERS
        // A null from initialization, meaning no usable adapters or slots, maps to `NO_ADAPTERS`,
        // and config exceptions map to `INVALID_CONFIG`.
        val components = try {
            ensureInitialized(adUnit, config, adUnitConfig, publisherAdConfig, adStorageController)
        } catch (exception: IllegalArgumentException) {
            log("startSelection: invalid YO config - ${exception.message}")
            return FinishReason.INVALID_CONFIG
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: IllegalStateException) {
            log("startSelection: invalid YO config - ${exception::class.simpleName}: ${exception.message}")
            return FinishReason.INVALID_CONFIG
        } ?: return FinishReason.NO_ADAPTERS

        // A non-null result from `ensureInitialized` means these volatile fields were already
        // assigned under the lock.
        val cacher = checkNotNull(cacher) { "cacher must exist after ensureInitialized" }
        val adLoader = checkNotNull(adLoader) { "loader must exist after ensureInitialized" }

        val ctx = SelectionContext(
            selectorControllerContext = selectorControllerContext,
            yieldBackfillState = null,
            adStorageController = adStorageController,
            adFormat = adUnit.descriptor.adFormat,
            cutoffOffset = 0L,
        )

        // The counter is local to this selection, so request ids restart at 0 each cycle and
        // increase 0, 1, 2 with each request context the loader asks for.
        val requestId = AtomicInteger(0)
        // Replaces the loader's request builder on every selection. The floor comes from the
        // supplied price, and the ceiling applies only when `outputExt` is a
        // `PriceCeiling.CeilingPrice`.
        adLoader.onShow(activity) { adCall, price ->
            val ceilingPrice = adCall.outputExt as? PriceCeiling.CeilingPrice
            val ceiling = ceilingPrice?.ceiling
            val requestContext = AdRequestContext(
                id = requestId.getAndIncrement(),
                selectionContext = ctx,
                adUnit = adUnit.descriptor,
                baseline = listOf(BidResponseData()),
                isFlow = true,
                floorPriceOverride = price?.toDouble(),
                priceCeilingOverride = ceiling?.toDouble(),
            )
            // Tags each request with the cacher that produced it.
            requestContext.setCacherId(cacher.id)
            requestContext
        }

        // Suspends until `FillCallback` resumes. The floor is read from the `floor_price` entry
        // nested in the extras and may be null. Cancelling the calling coroutine returns
        // `FINISHED_INTERRUPTED` instead of rethrowing.
        return try {
            suspendCancellableCoroutine<FinishReason> { continuation ->
                cacher.load(floorPrice = extractFloorPrice(selectorControllerContext.extras), observer = FillCallback(continuation))
            }
        } catch (exception: CancellationException) {
            FinishReason.FINISHED_INTERRUPTED
        }
    }

    /**
     * Resumes the continuation at most once. The `isActive` checks skip a second report, or a
     * report arriving after cancellation, because resuming twice throws.
     */
    private class FillCallback(
        private val continuation: CancellableContinuation<FinishReason>,
    ) : AdLoadListener {
        override fun onLoadResult(error: AdResult) {
            // Example: a timeout resumes the selection with `FINISHED_TIMEOUT`, while any `Failed`
            // result, whatever its cause, becomes `FINISHED_FAIL`.
            val reason = when (error) {
                AdResult.NoFill -> FinishReason.FINISHED_NO_FILL
                AdResult.Timeout -> FinishReason.FINISHED_TIMEOUT
                is AdResult.Failed -> FinishReason.FINISHED_FAIL
            }
            if (continuation.isActive) {
                continuation.resume(reason)
            }
        }

        override fun onAdReady(adInfo: AdInfo2, adapter: AdAdapter) {
            if (continuation.isActive) {
                continuation.resume(FinishReason.FINISHED_FILL)
            }
        }
    }

    companion object Factories {

        /**
         * Each `create()` call builds a fresh `AdLoaderImpl` on the given executor.
         */
        fun createLoaderFactory(taskExecutorService: TaskExecutor): AdLoaderFactory =
            AdLoaderFactory { createAdLoaderFactory(taskExecutorService) }

        private fun createAdLoaderFactory(taskExecutorService: TaskExecutor): AdEventListener =
            AdLoaderImpl(taskExecutorService)

        /**
         * `mainDispatcher` defaults to `Dispatchers.Main`, and a different dispatcher can be
         * passed in. Every cacher is created in `parentScope`.
         */
        fun createCacherFactory(
            parentScope: CoroutineScope,
            appLifecycleProvider: LifecycleEvents,
            lifecycleTelemetry: LifecycleTelemetry,
            mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
        ): CacherFactory = CacherFactory { components, adLoader, adUnit, adStorageController ->
            createCacherInstance(appLifecycleProvider, lifecycleTelemetry, parentScope, mainDispatcher, components, adLoader, adUnit, adStorageController)
        }

        /**
         * Passes the built configuration, price discovery, adapter factories, retriever and
         * timeout EMA store to the cacher, along with the storage-backed consume and purge
         * callbacks.
         */
        private fun createCacherInstance(
            lifecycleProvider: LifecycleEvents,
            lifecycleTelemetry: LifecycleTelemetry,
            scope: CoroutineScope,
            mainDispatcher: CoroutineDispatcher,
            components: CacherComponents,
            adLoader: AdEventListener,
            adUnit: AdUnit2?,
            adStorageController: AdStorageController,
        ): AdCacher = AdCacher(
            config = components.configuration,
            priceDiscovery = components.priceDiscovery,
            loader = adLoader,
            appLifecycle = lifecycleProvider,
            factories = components.adapterFactories,
            retriever = components.retriever,
            cacheConsumer = createConsumerCallback(adStorageController),
            purgedAdObserver = createPurgeCallback(adStorageController, lifecycleTelemetry),
            scope = scope,
            mainDispatcher = mainDispatcher,
            adUnit = adUnit,
            timeoutGraceEmaStore = components.timeoutGraceEmaStore,
        )

        /**
         * Called by the cacher whenever it purges a cached adapter.
         */
        fun createPurgeCallback(
            adStorageController: AdStorageController,
            lifecycleTelemetry: LifecycleTelemetry,
        ): PurgedAdObserver = PurgedAdObserver { adapter, sessionIndex ->
            onCachePurge(adStorageController, lifecycleTelemetry, adapter, sessionIndex)
        }

        private fun onCachePurge(
            adStorageController: AdStorageController,
            lifecycleTelemetry: LifecycleTelemetry,
            adapter: AdAdapter,
            sessionIndex: Long,
        ) {
            // First expires the stored result for the purged adapter's ad unit, then records an
            // `int-ad-cache-purge` adapter event flagged as purged.
            adStorageController.expireAdResultForSelection2(aeAdResultId = 0, adUnitId = adapter.adUnitId)
            lifecycleTelemetry.track(
                event = createAdapterEvent(
                    sessionName = "int-ad-cache-purge",
                    adapter = adapter,
                    sessionIndex = sessionIndex,
                    isPurged = true,
                ),
            )
        }

        /**
         * Ignores the middle argument, passing only the adapter and the completion callback to
         * storage.
         */
        fun createConsumerCallback(adStorageController: AdStorageController): AdConsumer =
            AdConsumer { adapter, _, onConsumed ->
                consumeAdapter(adStorageController, adapter, onConsumed)
            }

        /**
         * Storage receives `onConsumed` and is responsible for calling it once the adapter's
         * result is stored.
         */
        private fun consumeAdapter(adStorageController: AdStorageController, adapter: AdAdapter, onConsumed: () -> Unit) {
            adStorageController.addAdCallResult2(adapter = adapter, onConsumed = onConsumed)
        }
    }
}
