/*
 * Builds DefaultAdAdapterProvider for dependency injection from six dependencies: a set of
 * AdapterFactory objects, three single AdapterFactory providers, an AdapterFilterSource and a
 * LifecycleEventSink. create stores the six providers, and get resolves all of them before calling
 * newInstance, the only call of the constructor.
 */
package mediation.adapters;

import ad.adapter.DefaultAdAdapterProvider;
import dagger.internal.Factory;
import java.util.Set;
import javax.inject.Provider;
import lifecycle2.LifecycleEventSink;
import mediation.AdapterFactory;
import mediation.AdapterFilterSource;

public final class DefaultAdAdapterModule implements Factory<DefaultAdAdapterProvider> {
  private final Provider<Set<AdapterFactory>> factoriesProvider;

  private final Provider<AdapterFactory> defaultFactoryProvider;

  /**
   * defaultFactoryProvider, defaultBiddingFactoryProvider and rtbAdAdapterFactoryProvider share
   * one type, so the compiler cannot tell them apart; which factory fills which role rests only on
   * the argument order in create, the constructor and newInstance.
   */
  private final Provider<AdapterFactory> defaultBiddingFactoryProvider;

  private final Provider<AdapterFactory> rtbAdAdapterFactoryProvider;

  private final Provider<AdapterFilterSource> filterFactoryProvider;

  private final Provider<LifecycleEventSink> lifecycleTelemetryProvider;

  public DefaultAdAdapterModule(Provider<Set<AdapterFactory>> factoriesProvider, Provider<AdapterFactory> defaultFactoryProvider, Provider<AdapterFactory> defaultBiddingFactoryProvider, Provider<AdapterFactory> rtbAdAdapterFactoryProvider, Provider<AdapterFilterSource> filterFactoryProvider, Provider<LifecycleEventSink> lifecycleTelemetryProvider) {
    this.factoriesProvider = factoriesProvider;
    this.defaultFactoryProvider = defaultFactoryProvider;
    this.defaultBiddingFactoryProvider = defaultBiddingFactoryProvider;
    this.rtbAdAdapterFactoryProvider = rtbAdAdapterFactoryProvider;
    this.filterFactoryProvider = filterFactoryProvider;
    this.lifecycleTelemetryProvider = lifecycleTelemetryProvider;
  }

  @Override
  public DefaultAdAdapterProvider get() {
    // Every call resolves all six providers, including the whole factory set, in constructor order
    // and returns a new DefaultAdAdapterProvider.
    return newInstance(factoriesProvider.get(), defaultFactoryProvider.get(), defaultBiddingFactoryProvider.get(), rtbAdAdapterFactoryProvider.get(), filterFactoryProvider.get(), lifecycleTelemetryProvider.get());
  }

  public static DefaultAdAdapterModule create(Provider<Set<AdapterFactory>> factoriesProvider, Provider<AdapterFactory> defaultFactoryProvider, Provider<AdapterFactory> defaultBiddingFactoryProvider, Provider<AdapterFactory> rtbAdAdapterFactoryProvider, Provider<AdapterFilterSource> filterFactoryProvider, Provider<LifecycleEventSink> lifecycleTelemetryProvider) {
    return new DefaultAdAdapterModule(factoriesProvider, defaultFactoryProvider, defaultBiddingFactoryProvider, rtbAdAdapterFactoryProvider, filterFactoryProvider, lifecycleTelemetryProvider);
  }

  /**
   * Forwards the six arguments unchanged and in the same order to the constructor, so get and
   * direct callers wire the three AdapterFactory roles identically.
   */
  public static DefaultAdAdapterProvider newInstance(Set<AdapterFactory> factories, AdapterFactory defaultFactory, AdapterFactory defaultBiddingFactory, AdapterFactory rtbAdAdapterFactory, AdapterFilterSource filterFactory, LifecycleEventSink lifecycleTelemetry) {
    return new DefaultAdAdapterProvider(factories, defaultFactory, defaultBiddingFactory, rtbAdAdapterFactory, filterFactory, lifecycleTelemetry);
  }
}
