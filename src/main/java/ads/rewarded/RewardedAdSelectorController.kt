/*
 * Creates a selector controller for a rewarded ad unit by giving the shared base controller a
 * rewarded spec when it is built. When selection starts, the caller's load listener is wrapped
 * before it is passed on. A successful load is forwarded unchanged. A load error is not reported
 * to the caller here. Instead, a coroutine on the app's task executor scope hands the error and
 * the caller's listener to restartSelectionAfterDelay.
 */
package ads.rewarded

import ad.adapter.AdAdapterProvider
import ad.selection.AdUnitSpec
import ad.selection.BaseAdSelectorController
import ad.selection.SelectorProvider
import android.app.Activity
import ads.cache2.AdCacheManager
import ads.mediation.AdUnit2
import app.ads.AdCallbackParams
import app.ads.AdLoadListener
import app.ads.storage.AdStorageController
import app.ads2.AppService
import app.display.RunningState
import app.errors.SdkError
import com.elvelin.inventory.navidad.core.common.ForegroundState
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import com.elvelin.sirius.api.AdInfo
import kotlinx.coroutines.launch

class RewardedAdSelectorController(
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
    yieldOptimizerFactory,
) {
    init {
        // The spec is set in init, so it is already in place before startSelection can run.
        setSelectorContext(AdUnitSpec.RewardedSpec(adUnit))
    }

    override suspend fun startSelection(
        activity: Activity,
        o7AdsLoadCallback: AdLoadListener?,
    ) {
        // The base selection gets only the wrapper, never the caller's listener, so every load
        // outcome goes through the two overrides below.
        super.startSelection(
            activity = activity,
            o7AdsLoadCallback = object : AdLoadListener {
                override fun onError(error: SdkError) {
                    // A failed load starts the selection again for the same ad unit
                    appServices.taskExecutorService.scope.launch {
                        // onError is not a suspend function, so the restart is launched and
                        // onError returns at once.
                        restartSelectionAfterDelay(adUnit, activity, o7AdsLoadCallback, error)
                    }
                }

                override fun onAdLoaded(
                    adInfo: AdInfo,
                    params: AdCallbackParams,
                ) {
                    // If the caller passed a null listener, the loaded ad is simply not reported.
                    o7AdsLoadCallback?.onAdLoaded(adInfo, params)
                }
            },
        )
    }
}
