/*
 * Collects display, result-processing, storage, execution, app-state, lifecycle and
 * container-choreographer dependencies into one AdControllerProvider. The two display registries
 * and the two result processors have the types returned by AdStorageModule's four factory methods.
 * The ControllerRegistry has the type built by AdControllerRegistryModule.
 */
package ads.di

import ad.display.AdDisplayRegistry
import ad.display.AdUnitResultProcessor
import ads.banner.ShownTimeProcessor
import ads.registry.AdControllerProvider
import ads.registry.ControllerRegistry
import app.ads2.AppService
import app.display.DisplayStateController
import com.elvelin.inventory.navidad.ads.banners.ui.BannerAdContainerChoreographerImpl
import com.elvelin.inventory.navidad.ads.mrec.ui.MrecAdContainerChoreographer
import com.elvelin.inventory.navidad.core.common.ForegroundState
import com.elvelin.inventory.navidad.core.common.TaskExecutor

internal interface RendererModule {
    companion object Factory {
        fun createAdRenderer(
            adDisplayRegistry: AdDisplayRegistry,
            adUnitResultProcessor: AdUnitResultProcessor,
            adStorageControllerRegistry: ControllerRegistry,
            taskExecutorService: TaskExecutor,
            appServices: AppService,
            displayStateControllerFactory: DisplayStateController.Factory,
            bannerAdDisplayRegistry: AdDisplayRegistry,
            bannerAdUnitResultProcessor: ShownTimeProcessor,
            bannerAdContainerChoreographerFactory: BannerAdContainerChoreographerImpl.BannerAdContainerChoreographerFactory,
            mrecAdContainerChoreographerFactory: MrecAdContainerChoreographer.MrecAdContainerChoreographerFactory,
            appLifecycleProvider: ForegroundState,
        ): AdControllerProvider {
            // Arguments are positional. adDisplayRegistry and bannerAdDisplayRegistry share the
            // type AdDisplayRegistry, so swapping them here or in the constructor would still
            // compile and would quietly exchange the two registries. The other nine are of
            // distinct types.
            return AdControllerProvider(
                adDisplayRegistry,
                adUnitResultProcessor,
                adStorageControllerRegistry,
                taskExecutorService,
                appServices,
                displayStateControllerFactory,
                bannerAdDisplayRegistry,
                bannerAdUnitResultProcessor,
                bannerAdContainerChoreographerFactory,
                mrecAdContainerChoreographerFactory,
                appLifecycleProvider,
            )
        }
    }
}
