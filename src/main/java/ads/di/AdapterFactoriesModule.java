/*
 * Supplies the set of AdapterFactory instances. Each get call reads an AppService from its
 * provider and asks AdapterFactoryLoader.Loader.createFactories to build the set.
 */
package ads.di;

import app.ads2.AppService;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import java.util.Set;
import javax.inject.Provider;
import mediation.AdapterFactory;

public final class AdapterFactoriesModule implements Factory<Set<AdapterFactory>> {
  private final Provider<AppService> appServicesProvider;

  public AdapterFactoriesModule(Provider<AppService> appServicesProvider) {
    this.appServicesProvider = appServicesProvider;
  }

  @Override
  public Set<AdapterFactory> get() {
    return provideAdapterFactories(appServicesProvider.get());
  }

  public static AdapterFactoriesModule create(Provider<AppService> appServicesProvider) {
    return new AdapterFactoriesModule(appServicesProvider);
  }

  public static Set<AdapterFactory> provideAdapterFactories(AppService appServices) {
    // If createFactories returns null, checkNotNullFromProvides throws a NullPointerException. An
    // empty set passes through unchanged.
    return Preconditions.checkNotNullFromProvides(AdapterFactoryLoader.Loader.createFactories(appServices));
  }
}
