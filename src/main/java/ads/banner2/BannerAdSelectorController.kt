/*
 * Drives banner ad selection for one ad unit on top of BaseAdSelectorController. Construction
 * starts collecting storage changes, and each change reruns selection. It also sets a banner spec
 * of Standard size, and updateStrategy can later swap in another size. The base class reports
 * whether selection is in progress, and that flag is forwarded to one optional listener.
 */
package ads.banner2

import ad.adapter.AdAdapterProvider
import ads.cache2.AdCacheManager
import ads.mediation.AdUnit2
import ad.selection.AdUnitSpec
import ad.selection.BaseAdSelectorController
import ad.selection.SelectorProvider
import app.ads.storage.AdStorageController
import app.ads2.AppService
import app.display.RunningState
import adformat.siriusLogger
import com.elvelin.inventory.api.adsize.AdSize
import com.elvelin.inventory.navidad.core.common.ForegroundState
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import kotlinx.coroutines.launch

class BannerAdSelectorController (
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
    adAdapterRegistry,
    adSelectorRegistry,
    adStorageController,
    taskExecutorService,
    appServices,
    componentRunningController,
    appLifecycleProvider,
    adUnit,
    yieldOptimizerFactory
) {
    /**
     * Only one listener is held at a time. Setting a new one replaces the old one, and null stops
     * notifications.
     */
    private var resultListener: (( Boolean) -> Unit)? = null

    init {
        // Collection lives as long as the executor's scope does. Every emitted change triggers a
        // fresh selection.
        taskExecutorService.scope.launch {
            adStorageController.getAdUnitChanges().collect {
                siriusLogger.debug("$adUnit SelectorController onResultChanged: $it")
                onStorageResultChanged()
            }
        }

        // Until updateStrategy is called, selection targets the Standard size.
        setSelectorContext(AdUnitSpec.BannerSpec(adUnit, AdSize.Standard))
    }

    /**
     * When no listener is set, the in-progress value is dropped.
     */
    override fun setSelectionInProgress(value: Boolean) {
        resultListener?.invoke(value)
    }

    fun onStorageResultChanged() {
        siriusLogger.info("$adUnit SelectorController onAddStorageResultChanged()")
        startSelectionInternally()
    }

    /**
     * The ad unit stays the same; only the size in the selector context changes.
     */
    fun updateStrategy(value: AdSize) {
        setSelectorContext(AdUnitSpec.BannerSpec(adUnit, value))
    }

    fun setResultListener(listener: (( Boolean) -> Unit)?) {
        this.resultListener = listener
    }
}
