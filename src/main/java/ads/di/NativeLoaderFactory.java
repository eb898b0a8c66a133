/*
 * Supplies an AdDisplayRegistry by passing the ControllerRegistry from its provider to
 * AdStorageModule.Factory.createBannerAdDisplayRegistry on each get call.
 */
package ads.di;

import ad.display.AdDisplayRegistry;
import ads.registry.ControllerRegistry;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class NativeLoaderFactory implements Factory<AdDisplayRegistry> {
  private final Provider<ControllerRegistry> adStorageControllerRegistryProvider;

  public NativeLoaderFactory(Provider<ControllerRegistry> adStorageControllerRegistryProvider) {
    this.adStorageControllerRegistryProvider = adStorageControllerRegistryProvider;
  }

  @Override
  public AdDisplayRegistry get() {
    return provide(adStorageControllerRegistryProvider.get());
  }

  public static NativeLoaderFactory create(Provider<ControllerRegistry> adStorageControllerRegistryProvider) {
    return new NativeLoaderFactory(adStorageControllerRegistryProvider);
  }

  public static AdDisplayRegistry provide(ControllerRegistry adStorageControllerRegistry) {
    // The result is returned without checkNotNullFromProvides. AdSectorRegistry also supplies the
    // AdDisplayRegistry type, but builds it differently, through AdDisplayStrategyProvider.
    return AdStorageModule.Factory.createBannerAdDisplayRegistry(adStorageControllerRegistry);
  }
}
