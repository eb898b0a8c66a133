package ads.cache2;

import ad.adapter.AdAdapterProvider;
import com.elvelin.inventory.navidad.core.common.ForegroundState;
import com.elvelin.inventory.navidad.core.common.TaskExecutor;
import dagger.internal.Factory;
import javax.inject.Provider;
import lifecycle2.LifecycleEventSink;

public final class AdCacheManagerModule implements Factory<AdCacheManager> {
  private final Provider<AdAdapterProvider> adAdapterRegistryProvider;

  private final Provider<YieldOptimizerFactory> cacherConfigurationFactoryProvider;

  private final Provider<TaskExecutor> taskExecutorServiceProvider;

  private final Provider<ForegroundState> appLifecycleProviderProvider;

  private final Provider<LifecycleEventSink> lifecycleTelemetryProvider;

  public AdCacheManagerModule(Provider<AdAdapterProvider> adAdapterRegistryProvider, Provider<YieldOptimizerFactory> cacherConfigurationFactoryProvider, Provider<TaskExecutor> taskExecutorServiceProvider, Provider<ForegroundState> appLifecycleProviderProvider, Provider<LifecycleEventSink> lifecycleTelemetryProvider) {
    this.adAdapterRegistryProvider = adAdapterRegistryProvider;
    this.cacherConfigurationFactoryProvider = cacherConfigurationFactoryProvider;
    this.taskExecutorServiceProvider = taskExecutorServiceProvider;
    this.appLifecycleProviderProvider = appLifecycleProviderProvider;
    this.lifecycleTelemetryProvider = lifecycleTelemetryProvider;
  }

  @Override
  public AdCacheManager get() {
    return newInstance(adAdapterRegistryProvider.get(), cacherConfigurationFactoryProvider.get(), taskExecutorServiceProvider.get(), appLifecycleProviderProvider.get(), lifecycleTelemetryProvider.get());
  }

  public static AdCacheManagerModule create(Provider<AdAdapterProvider> adAdapterRegistryProvider, Provider<YieldOptimizerFactory> cacherConfigurationFactoryProvider, Provider<TaskExecutor> taskExecutorServiceProvider, Provider<ForegroundState> appLifecycleProviderProvider, Provider<LifecycleEventSink> lifecycleTelemetryProvider) {
    return new AdCacheManagerModule(adAdapterRegistryProvider, cacherConfigurationFactoryProvider, taskExecutorServiceProvider, appLifecycleProviderProvider, lifecycleTelemetryProvider);
  }

  public static AdCacheManager newInstance(AdAdapterProvider adAdapterRegistry, YieldOptimizerFactory cacherConfigurationFactory, TaskExecutor taskExecutorService, ForegroundState appLifecycleProvider, LifecycleEventSink lifecycleTelemetry) {
    return new AdCacheManager(adAdapterRegistry, cacherConfigurationFactory, taskExecutorService, appLifecycleProvider, lifecycleTelemetry);
  }
}
