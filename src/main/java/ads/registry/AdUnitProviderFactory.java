/*
 * Builds AdUnitProvider objects from six injected providers: the ad type controller factory, the
 * controller provider, the app Context, the app CoroutineScope, a coroutine dispatcher and a
 * lifecycle event sink. get resolves each provider at call time and passes the values to
 * newInstance, which calls the AdUnitProvider constructor with them in the same order. Nothing is
 * cached here, so each get yields a new AdUnitProvider, and any sharing comes only from the
 * providers returning the same values.
 */
package ads.registry;

import android.content.Context;
import dagger.internal.Factory;
import javax.inject.Provider;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;
import lifecycle2.LifecycleEventSink;

public final class AdUnitProviderFactory implements Factory<AdUnitProvider> {
  /**
   * The six fields hold providers rather than values, so no dependency is resolved until get runs.
   */
  private final Provider<AdTypeControllerFactory> selectorControllerRegistryProvider;

  private final Provider<AdControllerProvider> displayControllerRegistryProvider;

  private final Provider<Context> appContextProvider;

  private final Provider<CoroutineScope> appScopeProvider;

  private final Provider<CoroutineDispatcher> mainDispatcherProvider;

  private final Provider<LifecycleEventSink> lifecycleTelemetryProvider;

  public AdUnitProviderFactory(Provider<AdTypeControllerFactory> selectorControllerRegistryProvider,
      Provider<AdControllerProvider> displayControllerRegistryProvider,
      Provider<Context> appContextProvider, Provider<CoroutineScope> appScopeProvider,
      Provider<CoroutineDispatcher> mainDispatcherProvider,
      Provider<LifecycleEventSink> lifecycleTelemetryProvider) {
    this.selectorControllerRegistryProvider = selectorControllerRegistryProvider;
    this.displayControllerRegistryProvider = displayControllerRegistryProvider;
    this.appContextProvider = appContextProvider;
    this.appScopeProvider = appScopeProvider;
    this.mainDispatcherProvider = mainDispatcherProvider;
    this.lifecycleTelemetryProvider = lifecycleTelemetryProvider;
  }

  @Override
  public AdUnitProvider get() {
    // The providers are queried left to right in argument order; if one throws, the rest are not
    // queried and no AdUnitProvider is built.
    return newInstance(selectorControllerRegistryProvider.get(),
        displayControllerRegistryProvider.get(), appContextProvider.get(), appScopeProvider.get(),
        mainDispatcherProvider.get(), lifecycleTelemetryProvider.get());
  }

  public static AdUnitProviderFactory create(
      Provider<AdTypeControllerFactory> selectorControllerRegistryProvider,
      Provider<AdControllerProvider> displayControllerRegistryProvider,
      Provider<Context> appContextProvider, Provider<CoroutineScope> appScopeProvider,
      Provider<CoroutineDispatcher> mainDispatcherProvider,
      Provider<LifecycleEventSink> lifecycleTelemetryProvider) {
    return new AdUnitProviderFactory(selectorControllerRegistryProvider,
        displayControllerRegistryProvider, appContextProvider, appScopeProvider,
        mainDispatcherProvider, lifecycleTelemetryProvider);
  }

  /**
   * Callers that already hold all six values can use this directly and skip the provider lookups;
   * the argument order follows the AdUnitProvider constructor.
   */
  public static AdUnitProvider newInstance(AdTypeControllerFactory selectorControllerRegistry,
      AdControllerProvider displayControllerRegistry, Context appContext, CoroutineScope appScope,
      CoroutineDispatcher mainDispatcher, LifecycleEventSink lifecycleTelemetry) {
    return new AdUnitProvider(selectorControllerRegistry, displayControllerRegistry, appContext,
        appScope, mainDispatcher, lifecycleTelemetry);
  }
}
