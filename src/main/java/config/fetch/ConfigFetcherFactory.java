/*
 * Builds ConfigFetcherImpl for dependency injection. create stores three providers, and each get
 * call resolves the networking service, the AdvertisingInfoProvider and the BaseUrlCursor at that
 * moment. get then hands them to newInstance. newInstance is the one place the constructor is
 * called, so get and direct callers build the object the same way.
 */
package config.fetch;

import ads.runtime.NetworkingService;
import app.config.fetch.ConfigFetcherImpl;
import app.device.AdvertisingInfoProvider;
import dagger.internal.Factory;
import javax.inject.Provider;
import network.baseurl.BaseUrlCursor;

public final class ConfigFetcherFactory implements Factory<ConfigFetcherImpl> {
  private final Provider<NetworkingService> networkingProvider;

  private final Provider<AdvertisingInfoProvider> environmentInfoProvider;

  private final Provider<BaseUrlCursor> serviceDiscoveryProvider;

  public ConfigFetcherFactory(Provider<NetworkingService> networkingProvider, Provider<AdvertisingInfoProvider> environmentInfoProvider, Provider<BaseUrlCursor> serviceDiscoveryProvider) {
    this.networkingProvider = networkingProvider;
    this.environmentInfoProvider = environmentInfoProvider;
    this.serviceDiscoveryProvider = serviceDiscoveryProvider;
  }

  @Override
  public ConfigFetcherImpl get() {
    // Each call resolves all three providers afresh and returns a new ConfigFetcherImpl; this
    // class keeps no instance between calls.
    return newInstance(networkingProvider.get(), environmentInfoProvider.get(), serviceDiscoveryProvider.get());
  }

  public static ConfigFetcherFactory create(Provider<NetworkingService> networkingProvider, Provider<AdvertisingInfoProvider> environmentInfoProvider, Provider<BaseUrlCursor> serviceDiscoveryProvider) {
    return new ConfigFetcherFactory(networkingProvider, environmentInfoProvider, serviceDiscoveryProvider);
  }

  public static ConfigFetcherImpl newInstance(NetworkingService networking, AdvertisingInfoProvider environmentInfo, BaseUrlCursor serviceDiscovery) {
    return new ConfigFetcherImpl(networking, environmentInfo, serviceDiscovery);
  }
}
