/*
 * Supplies AdRegistry for dependency injection as a new DefaultAdRegistry on every call; there are
 * no dependencies to resolve.
 */
package services;

import ads.runtime.AdRegistry;
import ads.runtime.DefaultAdRegistry;
import dagger.internal.Factory;

public final class AdRegistryModule implements Factory<AdRegistry> {
  public AdRegistryModule() {
  }

  @Override
  public AdRegistry get() {
    return newInstance();
  }

  public static AdRegistryModule create() {
    return new AdRegistryModule();
  }

  public static AdRegistry newInstance() {
    return new DefaultAdRegistry();
  }
}
