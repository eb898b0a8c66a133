/*
 * Produces an AdDisplayRegistry backed by AdDisplayStrategyProvider. Each get call fetches a
 * ControllerRegistry from the provider and newInstance wraps it in a fresh
 * AdDisplayStrategyProvider.
 */
package ads.di;

import ad.display.AdDisplayRegistry;
import ads.registry.ControllerRegistry;
import com.elvelin.inventory.navidad.core.display.AdDisplayStrategyProvider;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class AdSectorRegistry implements Factory<AdDisplayRegistry> {
  private final Provider<ControllerRegistry> adStorageControllerRegistryProvider;

  public AdSectorRegistry(Provider<ControllerRegistry> adStorageControllerRegistryProvider) {
    this.adStorageControllerRegistryProvider = adStorageControllerRegistryProvider;
  }

  @Override
  public AdDisplayRegistry get() {
    // The registry is fetched at call time rather than in the constructor, so the provider's own
    // behaviour decides whether separate calls share one ControllerRegistry.
    return newInstance(adStorageControllerRegistryProvider.get());
  }

  public static AdSectorRegistry create(Provider<ControllerRegistry> adStorageControllerRegistryProvider) {
    return new AdSectorRegistry(adStorageControllerRegistryProvider);
  }

  public static AdDisplayRegistry newInstance(ControllerRegistry adStorageControllerRegistry) {
    return new AdDisplayStrategyProvider(adStorageControllerRegistry);
  }
}
