/*
 * Builds NetworkAdapterFactory for dependency injection from the AppService.
 */
package mediation.network;

import ad.external.NetworkAdapterFactory;
import app.ads2.AppService;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class NetworkAdAdapterModule implements Factory<NetworkAdapterFactory> {
  private final Provider<AppService> appServicesProvider;

  public NetworkAdAdapterModule(Provider<AppService> appServicesProvider) {
    this.appServicesProvider = appServicesProvider;
  }

  @Override
  public NetworkAdapterFactory get() {
    // The AppService is resolved on every call, and a new NetworkAdapterFactory is constructed
    // each time; this class holds no instance of its own.
    return newInstance(appServicesProvider.get());
  }

  public static NetworkAdAdapterModule create(Provider<AppService> appServicesProvider) {
    return new NetworkAdAdapterModule(appServicesProvider);
  }

  public static NetworkAdapterFactory newInstance(AppService appServices) {
    return new NetworkAdapterFactory(appServices);
  }
}
