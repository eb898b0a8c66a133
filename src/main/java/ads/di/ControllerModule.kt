/*
 * Assembles an AdTypeControllerFactory from the adapter, selector, storage, executor, app-service,
 * foreground-state and cache dependencies it receives.
 */
package ads.di

import ad.adapter.AdAdapterProvider
import ad.selection.SelectorProvider
import com.elvelin.inventory.navidad.core.common.ForegroundState
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import ads.cache2.AdCacheManager
import ads.registry.AdTypeControllerFactory
import ads.registry.ControllerRegistry
import app.ads2.AppService

class ControllerModule {
    fun createController(
        adAdapterRegistry: AdAdapterProvider,
        adSelectorRegistry: SelectorProvider,
        adStorageControllerRegistry: ControllerRegistry,
        taskExecutorService: TaskExecutor,
        appServices: AppService,
        appLifecycleProvider: ForegroundState,
        yieldOptimizerFactory: AdCacheManager,
    ): AdTypeControllerFactory {
        // Arguments are positional and follow this method's parameter order. This list must
        // therefore track the AdTypeControllerFactory constructor's order whenever either one
        // changes.
        return AdTypeControllerFactory(
            adAdapterRegistry,
            adSelectorRegistry,
            adStorageControllerRegistry,
            taskExecutorService,
            appServices,
            appLifecycleProvider,
            yieldOptimizerFactory,
        )
    }
}
