/*
 * Adds retry-on-failure to the base selector. startSelection wraps the caller's listener in
 * SelectionCallback. That callback passes successful loads straight through. On an error, it
 * launches restartSelectionAfterDelay on the app task executor's coroutine scope, with the same ad
 * unit, activity and original listener. adIcon reads the first stored ad result and returns its
 * icon data only when that ad's adapter is an IconAdAdapter.
 */
package app.ixbenia

import android.app.Activity
import ad.adapter.AdAdapterProvider
import ad.selection.BaseAdSelectorController
import ad.selection.SelectorProvider
import ads.adapter.IconAdAdapter
import ads.cache2.AdCacheManager
import ads.mediation.AdUnit2
import app.ads.AdCallbackParams
import app.ads.AdLoadListener
import app.ads.storage.AdStorageController
import app.ads2.AppService
import app.display.RunningState
import app.errors.SdkError
import com.elvelin.inventory.api.core.AdIconData
import com.elvelin.inventory.navidad.core.common.ForegroundState
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import com.elvelin.sirius.api.AdInfo
import kotlinx.coroutines.launch

/**
 * Every constructor argument is passed unchanged to the base controller, and this class adds no
 * fields of its own.
 */
class IxbeNiaGridSelector(
    adAdapterRegistry: AdAdapterProvider,
    adSelectorRegistry: SelectorProvider,
    adStorageController: AdStorageController,
    taskExecutorService: TaskExecutor,
    appServices: AppService,
    componentRunningController: RunningState,
    appLifecycleProvider: ForegroundState,
    adUnit: AdUnit2,
    yieldOptimizerFactory: AdCacheManager
) : BaseAdSelectorController(
    adAdapterRegistry = adAdapterRegistry,
    adSelectorRegistry = adSelectorRegistry,
    adStorageController = adStorageController,
    taskExecutorService = taskExecutorService,
    appServices = appServices,
    componentRunningController = componentRunningController,
    appLifecycleProvider = appLifecycleProvider,
    adUnit = adUnit,
    yieldOptimizerFactory = yieldOptimizerFactory
) {
    override suspend fun startSelection(activity: Activity, loadCallback: AdLoadListener?) {
        super.startSelection(activity, SelectionCallback(loadCallback, this, activity))
    }

    class SelectionCallback(
        private val loadCallback: AdLoadListener?,
        private val controller: IxbeNiaGridSelector,
        private val activity: Activity
    ) : AdLoadListener {
        override fun onAdLoaded(adInfo: AdInfo, params: AdCallbackParams) {
            loadCallback?.onAdLoaded(adInfo, params)
        }

        /**
         * The error is not given to loadCallback here. It is handed, with the original listener,
         * to restartSelectionAfterDelay.
         */
        override fun onError(error: SdkError) {
            // Retries the selection on the app's coroutine scope
            controller.appServices.taskExecutorService.scope.launch {
                controller.restartSelectionAfterDelay(controller.adUnit, activity, loadCallback, error)
            }
        }
    }

    val adIcon: AdIconData?
        get() {
            // This is null when nothing is stored or when the stored adapter is not an
            // IconAdAdapter.
            return (adStorageController.retrieveFirstAdResult(null)?.adAdapter as? IconAdAdapter)?.iconData
        }
}
