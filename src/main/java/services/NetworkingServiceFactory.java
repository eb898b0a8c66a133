/*
 * Builds NetworkingServiceImpl for dependency injection around an ExternalNetworkingService.
 */
package services;

import ads.runtime.NetworkingServiceImpl;
import app.networking.ExternalNetworkingService;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class NetworkingServiceFactory implements Factory<NetworkingServiceImpl> {
  private final Provider<ExternalNetworkingService> externalNetworkingServiceProvider;

  public NetworkingServiceFactory(Provider<ExternalNetworkingService> externalNetworkingServiceProvider) {
    this.externalNetworkingServiceProvider = externalNetworkingServiceProvider;
  }

  @Override
  public NetworkingServiceImpl get() {
    // Resolves the ExternalNetworkingService on every call and wraps it in a new
    // NetworkingServiceImpl. The dependency is typed by the interface, so the implementation comes
    // from the provider given to create.
    return newInstance(externalNetworkingServiceProvider.get());
  }

  public static NetworkingServiceFactory create(Provider<ExternalNetworkingService> externalNetworkingServiceProvider) {
    return new NetworkingServiceFactory(externalNetworkingServiceProvider);
  }

  public static NetworkingServiceImpl newInstance(ExternalNetworkingService externalNetworkingService) {
    return new NetworkingServiceImpl(externalNetworkingService);
  }
}
