/*
 * Supplies AdProcessorFactory instances built around a ControllerRegistry, which is fetched from
 * its provider on every get call and then handed to newInstance.
 */
package ads.selection;

import ad.selection.AdProcessorFactory;
import ads.registry.ControllerRegistry;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class AdProcessorFactoryModule implements Factory<AdProcessorFactory> {
  private final Provider<ControllerRegistry> adStorageControllerRegistryProvider;

  public AdProcessorFactoryModule(Provider<ControllerRegistry> adStorageControllerRegistryProvider) {
    this.adStorageControllerRegistryProvider = adStorageControllerRegistryProvider;
  }

  @Override
  public AdProcessorFactory get() {
    return newInstance(adStorageControllerRegistryProvider.get());
  }

  public static AdProcessorFactoryModule create(Provider<ControllerRegistry> adStorageControllerRegistryProvider) {
    return new AdProcessorFactoryModule(adStorageControllerRegistryProvider);
  }

  /**
   * Each call constructs a new AdProcessorFactory; whether several factories share one registry
   * depends on the provider given to create.
   */
  public static AdProcessorFactory newInstance(ControllerRegistry adStorageControllerRegistry) {
    return new AdProcessorFactory(adStorageControllerRegistry);
  }
}
