/*
 * Supplies an AdUnitResultProcessor implemented by AdUnitResultProcessorImpl. get reads a
 * ControllerRegistry from its provider, and newInstance wraps it in a new
 * AdUnitResultProcessorImpl.
 */
package ads.di;

import ad.display.AdUnitResultProcessor;
import ad.display.AdUnitResultProcessorImpl;
import ads.registry.ControllerRegistry;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class MessageBuilder implements Factory<AdUnitResultProcessor> {
  private final Provider<ControllerRegistry> adStorageControllerRegistryProvider;

  public MessageBuilder(Provider<ControllerRegistry> adStorageControllerRegistryProvider) {
    this.adStorageControllerRegistryProvider = adStorageControllerRegistryProvider;
  }

  @Override
  public AdUnitResultProcessor get() {
    return newInstance(adStorageControllerRegistryProvider.get());
  }

  public static MessageBuilder create(Provider<ControllerRegistry> adStorageControllerRegistryProvider) {
    return new MessageBuilder(adStorageControllerRegistryProvider);
  }

  public static AdUnitResultProcessor newInstance(ControllerRegistry adStorageControllerRegistry) {
    // Every call constructs a new AdUnitResultProcessorImpl. Reuse of one instance, if any, must
    // come from whatever caches this factory's output.
    return new AdUnitResultProcessorImpl(adStorageControllerRegistry);
  }
}
