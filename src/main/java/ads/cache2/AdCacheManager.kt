/*
 * Hands out one yield optimizer per ad unit and creates each lazily on first request. The
 * optimizer is built from the injected adapter registry, configuration factory, task executor and
 * its scope, foreground state and lifecycle sink, and is then reused.
 */
package ads.cache2

import ad.adapter.AdAdapterProvider
import com.elvelin.inventory.navidad.core.common.ForegroundState
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import com.elvelin.inventory.navidad.o7.config.AdUnit
import java.util.concurrent.ConcurrentHashMap
import lifecycle2.LifecycleEventSink

class AdCacheManager(
    private val adAdapterRegistry: AdAdapterProvider,
    private val cacherConfigurationFactory: YieldOptimizerFactory,
    private val taskExecutorService: TaskExecutor,
    private val appLifecycleProvider: ForegroundState,
    private val lifecycleTelemetry: LifecycleEventSink
) {
    /**
     * Keyed by the ad unit's displayName, so units with equal names share a single controller.
     */
    private val cachesByAdUnit = ConcurrentHashMap<String, DefaultYieldOptimizer>()

    fun getCache(adUnit: AdUnit): YieldAdController {
        val adId = adUnit.displayName
        return cachesByAdUnit[adId] ?: run {
            val newOptimizer = DefaultYieldOptimizer(
                adAdapterRegistry = adAdapterRegistry,
                cacherConfigurationFactory = cacherConfigurationFactory,
                adLoaderFactory = DefaultYieldOptimizer.createAdLoaderFactory(taskExecutorService),
                cacherFactory = DefaultYieldOptimizer.createCacherFactory(
                    taskExecutorService.scope,
                    appLifecycleProvider,
                    lifecycleTelemetry
                )
            )
            // If two threads race here, putIfAbsent returns the optimizer stored first, and the
            // one built by the losing thread is discarded.
            cachesByAdUnit.putIfAbsent(adId, newOptimizer) ?: newOptimizer
        }
    }
}
