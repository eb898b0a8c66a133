/*
 * Builds FixedEnvironmentProvider for dependency injection from the AdvertisingInfoProvider, held
 * as a provider from create.
 */
package services;

import ads.runtime.FixedEnvironmentProvider;
import app.device.AdvertisingInfoProvider;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class FixedEnvironmentProviderModule implements Factory<FixedEnvironmentProvider> {
  private final Provider<AdvertisingInfoProvider> environmentInfoProvider;

  public FixedEnvironmentProviderModule(Provider<AdvertisingInfoProvider> environmentInfoProvider) {
    this.environmentInfoProvider = environmentInfoProvider;
  }

  @Override
  public FixedEnvironmentProvider get() {
    // The AdvertisingInfoProvider is resolved on each call and passed to a new
    // FixedEnvironmentProvider; whether two results share one AdvertisingInfoProvider depends on
    // the provider passed to create.
    return newInstance(environmentInfoProvider.get());
  }

  public static FixedEnvironmentProviderModule create(Provider<AdvertisingInfoProvider> environmentInfoProvider) {
    return new FixedEnvironmentProviderModule(environmentInfoProvider);
  }

  public static FixedEnvironmentProvider newInstance(AdvertisingInfoProvider environmentInfo) {
    return new FixedEnvironmentProvider(environmentInfo);
  }
}
