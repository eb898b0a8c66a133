/*
 * Restarts ad selection for an MREC unit whenever its first stored ad result reaches the ending
 * state, building on the base selector controller. A coroutine started at construction collects
 * ad-unit changes from storage and re-checks the first stored result on each change.
 */
package ads.mrec2

import ad.adapter.AdAdapterProvider
import ad.selection.BaseAdSelectorController
import ad.selection.SelectorProvider
import ads.cache2.AdCacheManager
import ads.mediation.AdUnit2
import adformat.siriusLogger
import app.ads.storage.AdResultState
import app.ads.storage.AdStorageController
import app.ads2.AppService
import app.display.RunningState
import com.elvelin.inventory.navidad.core.common.ForegroundState
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class MrecAdSelectorController(
    adAdapterRegistry: AdAdapterProvider,
    adSelectorRegistry: SelectorProvider,
    adStorageController: AdStorageController,
    taskExecutorService: TaskExecutor,
    appServices: AppService,
    componentRunningController: RunningState,
    appLifecycleProvider: ForegroundState,
    adUnit: AdUnit2,
    yieldOptimizerFactory: AdCacheManager,
) : BaseAdSelectorController(
    adAdapterRegistry = adAdapterRegistry,
    adSelectorRegistry = adSelectorRegistry,
    adStorageController = adStorageController,
    taskExecutorService = taskExecutorService,
    appServices = appServices,
    componentRunningController = componentRunningController,
    appLifecycleProvider,
    adUnit,
    yieldOptimizerFactory,
) {

    /**
     * Collection runs in the executor's scope from construction onward. Each emission in which the
     * first result is ENDING calls startSelectionInternally again.
     */
    init {
        taskExecutorService.scope.launch {
            adStorageController.getAdUnitChanges().collect {
                onAddResultChanged()
            }
        }
    }

    private fun onAddResultChanged() {
        siriusLogger.debug("onAddResultChanged()")

        val result = adStorageController.retrieveFirstAdResult(null)
        if (result == null) {
            siriusLogger.debug("onAddResultChanged() - result null - Exit")
            return
        }

        // Only an ENDING result starts a new selection. A result in any other state leaves things
        // unchanged.
        if (result.state != AdResultState.ENDING) {
            siriusLogger.debug("onAddResultChanged() - not in ending state - Exit")
            return
        }

        startSelectionInternally()
    }

    /**
     * Overridden with an empty body, so app stop triggers nothing in this controller.
     */
    override fun onAppStop() {
    }
}
