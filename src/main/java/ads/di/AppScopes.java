/*
 * Builds the AdControllerProvider by gathering eleven dependencies and handing them to
 * RendererModule.Factory.createAdRenderer. The dependencies are two display registries, two result
 * processors, the controller registry, a task executor, the AppService, a display-state factory,
 * two choreographer factories and the ForegroundState. The constructor and create only store the
 * providers; nothing is resolved until get reads each provider and calls provide. Two providers
 * share the AdDisplayRegistry type, so only their position tells them apart.
 */
package ads.di;

import ad.display.AdDisplayRegistry;
import ad.display.AdUnitResultProcessor;
import ads.registry.AdControllerProvider;
import ads.registry.ControllerRegistry;
import app.ads2.AppService;
import app.display.DisplayStateController;
import com.elvelin.inventory.navidad.ads.banners.ui.BannerAdContainerChoreographerImpl;
import com.elvelin.inventory.navidad.ads.mrec.ui.MrecAdContainerChoreographer;
import com.elvelin.inventory.navidad.core.common.ForegroundState;
import com.elvelin.inventory.navidad.core.common.TaskExecutor;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class AppScopes implements Factory<AdControllerProvider> {
  /**
   * This display registry is passed first to createAdRenderer. It has the same type as
   * bannerAdDisplayRegistryProvider, so swapping the two still compiles but hands each parameter
   * the other registry.
   */
  private final Provider<AdDisplayRegistry> adDisplayRegistryProvider;

  private final Provider<AdUnitResultProcessor> adUnitResultProcessorProvider;

  private final Provider<ControllerRegistry> adStorageControllerRegistryProvider;

  private final Provider<TaskExecutor> taskExecutorServiceProvider;

  private final Provider<AppService> appServicesProvider;

  private final Provider<DisplayStateController.Factory> displayStateControllerFactoryProvider;

  /**
   * The second AdDisplayRegistry, passed seventh. Its position in the constructor, create, get and
   * provide is all that separates it from adDisplayRegistryProvider.
   */
  private final Provider<AdDisplayRegistry> bannerAdDisplayRegistryProvider;

  /**
   * Written fully qualified because this package also declares a class named ShownTimeProcessor.
   * That class is a Factory producing this type, not the type itself.
   */
  private final Provider<ads.banner.ShownTimeProcessor> bannerAdUnitResultProcessorProvider;

  private final Provider<BannerAdContainerChoreographerImpl.BannerAdContainerChoreographerFactory> bannerAdContainerChoreographerFactoryProvider;

  /**
   * The only input here whose type names mrec; there is no mrec-specific display registry or
   * result processor among the eleven.
   */
  private final Provider<MrecAdContainerChoreographer.MrecAdContainerChoreographerFactory> mrecAdContainerChoreographerFactoryProvider;

  private final Provider<ForegroundState> appLifecycleProviderProvider;

  public AppScopes(Provider<AdDisplayRegistry> adDisplayRegistryProvider,
      Provider<AdUnitResultProcessor> adUnitResultProcessorProvider,
      Provider<ControllerRegistry> adStorageControllerRegistryProvider,
      Provider<TaskExecutor> taskExecutorServiceProvider, Provider<AppService> appServicesProvider,
      Provider<DisplayStateController.Factory> displayStateControllerFactoryProvider,
      Provider<AdDisplayRegistry> bannerAdDisplayRegistryProvider,
      Provider<ads.banner.ShownTimeProcessor> bannerAdUnitResultProcessorProvider,
      Provider<BannerAdContainerChoreographerImpl.BannerAdContainerChoreographerFactory> bannerAdContainerChoreographerFactoryProvider,
      Provider<MrecAdContainerChoreographer.MrecAdContainerChoreographerFactory> mrecAdContainerChoreographerFactoryProvider,
      Provider<ForegroundState> appLifecycleProviderProvider) {
    this.adDisplayRegistryProvider = adDisplayRegistryProvider;
    this.adUnitResultProcessorProvider = adUnitResultProcessorProvider;
    this.adStorageControllerRegistryProvider = adStorageControllerRegistryProvider;
    this.taskExecutorServiceProvider = taskExecutorServiceProvider;
    this.appServicesProvider = appServicesProvider;
    this.displayStateControllerFactoryProvider = displayStateControllerFactoryProvider;
    this.bannerAdDisplayRegistryProvider = bannerAdDisplayRegistryProvider;
    this.bannerAdUnitResultProcessorProvider = bannerAdUnitResultProcessorProvider;
    this.bannerAdContainerChoreographerFactoryProvider = bannerAdContainerChoreographerFactoryProvider;
    this.mrecAdContainerChoreographerFactoryProvider = mrecAdContainerChoreographerFactoryProvider;
    this.appLifecycleProviderProvider = appLifecycleProviderProvider;
  }

  @Override
  public AdControllerProvider get() {
    // Every provider's get runs on each invocation, in parameter order. If any provider throws,
    // the build stops before createAdRenderer is reached.
    return provide(adDisplayRegistryProvider.get(), adUnitResultProcessorProvider.get(),
        adStorageControllerRegistryProvider.get(), taskExecutorServiceProvider.get(),
        appServicesProvider.get(), displayStateControllerFactoryProvider.get(),
        bannerAdDisplayRegistryProvider.get(), bannerAdUnitResultProcessorProvider.get(),
        bannerAdContainerChoreographerFactoryProvider.get(),
        mrecAdContainerChoreographerFactoryProvider.get(), appLifecycleProviderProvider.get());
  }

  public static AppScopes create(Provider<AdDisplayRegistry> adDisplayRegistryProvider,
      Provider<AdUnitResultProcessor> adUnitResultProcessorProvider,
      Provider<ControllerRegistry> adStorageControllerRegistryProvider,
      Provider<TaskExecutor> taskExecutorServiceProvider, Provider<AppService> appServicesProvider,
      Provider<DisplayStateController.Factory> displayStateControllerFactoryProvider,
      Provider<AdDisplayRegistry> bannerAdDisplayRegistryProvider,
      Provider<ads.banner.ShownTimeProcessor> bannerAdUnitResultProcessorProvider,
      Provider<BannerAdContainerChoreographerImpl.BannerAdContainerChoreographerFactory> bannerAdContainerChoreographerFactoryProvider,
      Provider<MrecAdContainerChoreographer.MrecAdContainerChoreographerFactory> mrecAdContainerChoreographerFactoryProvider,
      Provider<ForegroundState> appLifecycleProviderProvider) {
    // Argument order must match the constructor exactly. The two AdDisplayRegistry providers share
    // a type, so a swap between them is not caught by the type checker.
    return new AppScopes(adDisplayRegistryProvider, adUnitResultProcessorProvider,
        adStorageControllerRegistryProvider, taskExecutorServiceProvider, appServicesProvider,
        displayStateControllerFactoryProvider, bannerAdDisplayRegistryProvider,
        bannerAdUnitResultProcessorProvider, bannerAdContainerChoreographerFactoryProvider,
        mrecAdContainerChoreographerFactoryProvider, appLifecycleProviderProvider);
  }

  /**
   * Static, so a caller already holding resolved dependencies can build the AdControllerProvider
   * without going through providers.
   */
  public static AdControllerProvider provide(AdDisplayRegistry adDisplayRegistry,
      AdUnitResultProcessor adUnitResultProcessor, ControllerRegistry adStorageControllerRegistry,
      TaskExecutor taskExecutorService, AppService appServices,
      DisplayStateController.Factory displayStateControllerFactory,
      AdDisplayRegistry bannerAdDisplayRegistry,
      ads.banner.ShownTimeProcessor bannerAdUnitResultProcessor,
      BannerAdContainerChoreographerImpl.BannerAdContainerChoreographerFactory bannerAdContainerChoreographerFactory,
      MrecAdContainerChoreographer.MrecAdContainerChoreographerFactory mrecAdContainerChoreographerFactory,
      ForegroundState appLifecycleProvider) {
    // Forwards all eleven arguments unchanged and returns createAdRenderer's result with no
    // checkNotNullFromProvides wrapper.
    return RendererModule.Factory.createAdRenderer(adDisplayRegistry, adUnitResultProcessor,
        adStorageControllerRegistry, taskExecutorService, appServices, displayStateControllerFactory,
        bannerAdDisplayRegistry, bannerAdUnitResultProcessor, bannerAdContainerChoreographerFactory,
        mrecAdContainerChoreographerFactory, appLifecycleProvider);
  }
}
