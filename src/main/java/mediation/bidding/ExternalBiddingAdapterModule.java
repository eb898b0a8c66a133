/*
 * Builds ExternalBiddingAdAdapterFactory for dependency injection from the AppService, resolved
 * from the provider held since create.
 */
package mediation.bidding;

import com.elvelin.inventory.navidad.adapters.bidding.ExternalBiddingAdAdapterFactory;
import app.ads2.AppService;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class ExternalBiddingAdapterModule implements Factory<ExternalBiddingAdAdapterFactory> {
  private final Provider<AppService> appServicesProvider;

  public ExternalBiddingAdapterModule(Provider<AppService> appServicesProvider) {
    this.appServicesProvider = appServicesProvider;
  }

  @Override
  public ExternalBiddingAdAdapterFactory get() {
    // Each call resolves the AppService and constructs a new factory around it; RtbAdAdapterModule
    // and NetworkAdAdapterModule follow the same pattern for their own factory types.
    return newInstance(appServicesProvider.get());
  }

  public static ExternalBiddingAdapterModule create(Provider<AppService> appServicesProvider) {
    return new ExternalBiddingAdapterModule(appServicesProvider);
  }

  public static ExternalBiddingAdAdapterFactory newInstance(AppService appServices) {
    return new ExternalBiddingAdAdapterFactory(appServices);
  }
}
