/*
 * Drives banner selection for one ad unit on top of the shared selector base. Every change event
 * from the unit's storage restarts selection, and the banner format's size can be swapped at
 * runtime. Activation changes go to an externally set listener rather than being acted on here.
 */
package app.ads

import ad.storage.AdStorageController
import ads.adapter.AdAdapterFactory
import ads.selection.AdFormat
import ads.selection.AdSelectorRegistry
import ads.selection.BaseAdSelectorController
import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting
import app.cacher.YieldOptimizerFactory
import app.service2.AppService
import com.elvelin.inventory.api.ads.AdSize
import com.elvelin.inventory.navidad.core.common.LifecycleEvents
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import components.ComponentRunningController
import kotlinx.coroutines.launch
import logs.LogTags
import units.AdUnit2

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class BannerAdSelectorController(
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
    yieldOptimizerFactory
) {
    /**
     * Set through setStorageChangeListener; while it is null, setSelectionActive does nothing.
     */
    private var storageChangeListener: ((Boolean) -> Unit)? = null

    init {
        // The collector keeps running until the executor's scope is cancelled, re-running
        // selection on each storage change event so added or removed stored ads are picked up
        // without a caller asking.
        taskExecutorService.scope.launch {
            adStorageController.changedEvents.collect {
                LogTags.debugLog.d("$adUnit SelectorController onResultChanged: $it")
                onStorageResultChanged()
            }
        }
        // Starts with the standard banner size; setSelectionState later replaces the format with
        // the same ad unit and a new size.
        setSelectorState(AdFormat.BannerFormat(adUnit, AdSize.Standard))
    }

    /**
     * Overrides the base so activation only reaches the listener; with no listener set the call is
     * dropped.
     */
    override fun setSelectionActive(isActive: Boolean) {
        storageChangeListener?.invoke(isActive)
    }

    @VisibleForTesting
    fun onStorageResultChanged() {
        LogTags.debugLog.v("$adUnit SelectorController onAddStorageResultChanged()")
        startSelectionInternally2()
    }

    fun setSelectionState(value: AdSize) {
        setSelectorState(AdFormat.BannerFormat(adUnit, value))
    }

    fun setStorageChangeListener(block: ((Boolean) -> Unit)?) {
        storageChangeListener = block
    }
}
