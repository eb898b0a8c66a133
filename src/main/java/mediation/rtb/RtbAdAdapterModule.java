/*
 * Builds RtbAdAdapterFactory for dependency injection from the AppService held as a provider.
 */
package mediation.rtb;

import app.rtb.RtbAdAdapterFactory;
import app.ads2.AppService;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class RtbAdAdapterModule implements Factory<RtbAdAdapterFactory> {
  private final Provider<AppService> appServicesProvider;

  public RtbAdAdapterModule(Provider<AppService> appServicesProvider) {
    this.appServicesProvider = appServicesProvider;
  }

  @Override
  public RtbAdAdapterFactory get() {
    // Resolves the AppService and constructs a new RtbAdAdapterFactory on each call, with no
    // caching in this class.
    return newInstance(appServicesProvider.get());
  }

  public static RtbAdAdapterModule create(Provider<AppService> appServicesProvider) {
    return new RtbAdAdapterModule(appServicesProvider);
  }

  public static RtbAdAdapterFactory newInstance(AppService appServices) {
    return new RtbAdAdapterFactory(appServices);
  }
}
