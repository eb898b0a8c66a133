/*
 * Builds an AdTypeControllerFactory by calling createController on a ControllerModule instance
 * held directly, not through a provider. Seven dependencies come from providers: the adapter and
 * selector registries, the ControllerRegistry, the TaskExecutor, the AppService, the
 * ForegroundState and an AdCacheManager. get resolves every provider at call time and forwards the
 * results to provide, which passes them to createController in the same order.
 */
package ads.di;

import ad.adapter.AdAdapterProvider;
import ad.selection.SelectorProvider;
import ads.cache2.AdCacheManager;
import ads.registry.AdTypeControllerFactory;
import ads.registry.ControllerRegistry;
import app.ads2.AppService;
import com.elvelin.inventory.navidad.core.common.ForegroundState;
import com.elvelin.inventory.navidad.core.common.TaskExecutor;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class SelectorStrategyFactory implements Factory<AdTypeControllerFactory> {
  /**
   * Stored as is, not as a provider, so every get call invokes createController on this same
   * module object.
   */
  private final ControllerModule module;

  private final Provider<AdAdapterProvider> adAdapterRegistryProvider;

  private final Provider<SelectorProvider> adSelectorRegistryProvider;

  private final Provider<ControllerRegistry> adStorageControllerRegistryProvider;

  private final Provider<TaskExecutor> taskExecutorServiceProvider;

  private final Provider<AppService> appServicesProvider;

  private final Provider<ForegroundState> appLifecycleProviderProvider;

  /**
   * Holds a provider of AdCacheManager; its value reaches createController as the last argument.
   */
  private final Provider<AdCacheManager> yieldOptimizerFactoryProvider;

  public SelectorStrategyFactory(ControllerModule module,
      Provider<AdAdapterProvider> adAdapterRegistryProvider,
      Provider<SelectorProvider> adSelectorRegistryProvider,
      Provider<ControllerRegistry> adStorageControllerRegistryProvider,
      Provider<TaskExecutor> taskExecutorServiceProvider, Provider<AppService> appServicesProvider,
      Provider<ForegroundState> appLifecycleProviderProvider,
      Provider<AdCacheManager> yieldOptimizerFactoryProvider) {
    this.module = module;
    this.adAdapterRegistryProvider = adAdapterRegistryProvider;
    this.adSelectorRegistryProvider = adSelectorRegistryProvider;
    this.adStorageControllerRegistryProvider = adStorageControllerRegistryProvider;
    this.taskExecutorServiceProvider = taskExecutorServiceProvider;
    this.appServicesProvider = appServicesProvider;
    this.appLifecycleProviderProvider = appLifecycleProviderProvider;
    this.yieldOptimizerFactoryProvider = yieldOptimizerFactoryProvider;
  }

  @Override
  public AdTypeControllerFactory get() {
    // Providers are read in field order on each call, so each call hands createController whatever
    // the providers return at that moment.
    return provide(module, adAdapterRegistryProvider.get(), adSelectorRegistryProvider.get(),
        adStorageControllerRegistryProvider.get(), taskExecutorServiceProvider.get(),
        appServicesProvider.get(), appLifecycleProviderProvider.get(),
        yieldOptimizerFactoryProvider.get());
  }

  public static SelectorStrategyFactory create(ControllerModule module,
      Provider<AdAdapterProvider> adAdapterRegistryProvider,
      Provider<SelectorProvider> adSelectorRegistryProvider,
      Provider<ControllerRegistry> adStorageControllerRegistryProvider,
      Provider<TaskExecutor> taskExecutorServiceProvider, Provider<AppService> appServicesProvider,
      Provider<ForegroundState> appLifecycleProviderProvider,
      Provider<AdCacheManager> yieldOptimizerFactoryProvider) {
    return new SelectorStrategyFactory(module, adAdapterRegistryProvider,
        adSelectorRegistryProvider, adStorageControllerRegistryProvider, taskExecutorServiceProvider,
        appServicesProvider, appLifecycleProviderProvider, yieldOptimizerFactoryProvider);
  }

  /**
   * Static entry point for callers that already hold the module and resolved dependencies. The
   * argument order here must line up with createController's, and the result is returned exactly
   * as createController gives it, with no null check.
   */
  public static AdTypeControllerFactory provide(ControllerModule instance,
      AdAdapterProvider adAdapterRegistry, SelectorProvider adSelectorRegistry,
      ControllerRegistry adStorageControllerRegistry, TaskExecutor taskExecutorService,
      AppService appServices, ForegroundState appLifecycleProvider,
      AdCacheManager yieldOptimizerFactory) {
    return instance.createController(adAdapterRegistry, adSelectorRegistry,
        adStorageControllerRegistry, taskExecutorService, appServices, appLifecycleProvider,
        yieldOptimizerFactory);
  }
}
