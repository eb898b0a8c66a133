/*
 * Adapts the shared ad selector controller for MREC units, so that a new selection starts when the
 * stored ad is finishing. At construction it subscribes to the storage's change flow on the task
 * executor's scope. Each emission reads the first stored result, and only a result in the ENDING
 * state triggers startSelectionInternally2. Stopping the app leaves this controller running, so
 * the subscription and reselection go on in the background.
 */
package ads.mrec.core

import com.elvelin.inventory.navidad.ads.selection.AdSelectorRegistry
import ads.selection.BaseAdSelectorController
import ad.storage.AdResultState
import ad.storage.AdStorageController
import ads.adapter.AdAdapterFactory
import ads.format.SiriusLogs
import com.elvelin.inventory.navidad.app.cacher.YieldOptimizerFactory
import app.service2.AppService
import com.elvelin.inventory.navidad.core.common.LifecycleEvents
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import com.elvelin.inventory.navidad.ads.unit.AdUnit2
import com.elvelin.inventory.navidad.component.ComponentRunningController
import kotlinx.coroutines.launch

class MrecAdSelectorController(
    adAdapterRegistry: AdAdapterFactory,
    adSelectorRegistry: AdSelectorRegistry,
    adStorageController: AdStorageController,
    taskExecutorService: TaskExecutor,
    appServices: AppService,
    componentRunningController: ComponentRunningController,
    appLifecycleProvider: LifecycleEvents,
    adUnit: AdUnit2,
    yieldOptimizerFactory: YieldOptimizerFactory
) : BaseAdSelectorController(
    adAdapterRegistry,
    adSelectorRegistry,
    adStorageController,
    taskExecutorService,
    appServices,
    componentRunningController,
    appLifecycleProvider,
    adUnit,
    yieldOptimizerFactory,
) {

    /**
     * The collection lives as long as taskExecutorService.scope. It uses the constructor
     * parameter, so the subscription is active from construction, before any load call.
     */
    init {
        // Re-check the stored result every time the storage reports a change
        taskExecutorService.scope.launch {
            adStorageController.adResultChanges.collect { onAddResultChanged2() }
        }
    }

    override fun onAppStop2() {
        // Do NOT stop
    }

    /**
     * Runs once per storage change. Both early exits leave selection untouched, so a result that
     * is loading, shown or otherwise not ENDING never starts a new round.
     */
    private fun onAddResultChanged2() {

        SiriusLogs.logger.debug("onAddResultChanged()")

        val result = adStorageController.retrieveFirstAdResult(null)
        if (result == null) {
            SiriusLogs.logger.debug("onAddResultChanged() - result null - Exit")
            return
        }
        // For example, a first result in ENDING passes this check, while the same result one state
        // earlier returns here.
        if (result.state != AdResultState.ENDING) {
            SiriusLogs.logger.debug("onAddResultChanged() - not in ending state - Exit")
            return
        }

        startSelectionInternally2()
    }
}
