/*
 * Shares its simple name with the ads.banner.ShownTimeProcessor type it supplies, so that type is
 * always written fully qualified here. get reads a ControllerRegistry and passes it to
 * AdStorageModule.Factory.createBannerAdUnitResultProcessor.
 */
package ads.di;

import ads.registry.ControllerRegistry;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class ShownTimeProcessor implements Factory<ads.banner.ShownTimeProcessor> {
  private final Provider<ControllerRegistry> adStorageControllerRegistryProvider;

  public ShownTimeProcessor(Provider<ControllerRegistry> adStorageControllerRegistryProvider) {
    this.adStorageControllerRegistryProvider = adStorageControllerRegistryProvider;
  }

  @Override
  public ads.banner.ShownTimeProcessor get() {
    return provide(adStorageControllerRegistryProvider.get());
  }

  public static ShownTimeProcessor create(Provider<ControllerRegistry> adStorageControllerRegistryProvider) {
    return new ShownTimeProcessor(adStorageControllerRegistryProvider);
  }

  public static ads.banner.ShownTimeProcessor provide(ControllerRegistry adStorageControllerRegistry) {
    // The processor is returned without a null check, exactly as createBannerAdUnitResultProcessor
    // gives it.
    return AdStorageModule.Factory.createBannerAdUnitResultProcessor(adStorageControllerRegistry);
  }
}
