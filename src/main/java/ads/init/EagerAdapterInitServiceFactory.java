/*
 * Builds an EagerAdapterInitService from a Context, the AppService, a set of AdapterFactory
 * instances and three single AdapterFactory values, all read from providers when get runs. create
 * only stores the six providers. newInstance passes the resolved values to the
 * EagerAdapterInitService constructor in the same order.
 */
package ads.init;

import android.content.Context;
import app.ads2.AppService;
import app.eagerinit.EagerAdapterInitService;
import dagger.internal.Factory;
import java.util.Set;
import javax.inject.Provider;
import mediation.AdapterFactory;

public final class EagerAdapterInitServiceFactory implements Factory<EagerAdapterInitService> {
  private final Provider<Context> contextProvider;

  private final Provider<AppService> appServicesProvider;

  private final Provider<Set<AdapterFactory>> factoriesProvider;

  /**
   * defaultFactoryProvider, defaultBiddingFactoryProvider and rtbAdAdapterFactoryProvider all
   * share the type Provider<AdapterFactory>. Only their position in the constructor, create and
   * newInstance tells them apart, so swapping two still compiles but changes which factory the
   * service receives in each role.
   */
  private final Provider<AdapterFactory> defaultFactoryProvider;

  private final Provider<AdapterFactory> defaultBiddingFactoryProvider;

  private final Provider<AdapterFactory> rtbAdAdapterFactoryProvider;

  public EagerAdapterInitServiceFactory(Provider<Context> contextProvider, Provider<AppService> appServicesProvider, Provider<Set<AdapterFactory>> factoriesProvider, Provider<AdapterFactory> defaultFactoryProvider, Provider<AdapterFactory> defaultBiddingFactoryProvider, Provider<AdapterFactory> rtbAdAdapterFactoryProvider) {
    this.contextProvider = contextProvider;
    this.appServicesProvider = appServicesProvider;
    this.factoriesProvider = factoriesProvider;
    this.defaultFactoryProvider = defaultFactoryProvider;
    this.defaultBiddingFactoryProvider = defaultBiddingFactoryProvider;
    this.rtbAdAdapterFactoryProvider = rtbAdAdapterFactoryProvider;
  }

  @Override
  public EagerAdapterInitService get() {
    // Each provider is read once per call, in declaration order. The set from factoriesProvider is
    // passed as is, so an empty set reaches the service unchanged.
    return newInstance(contextProvider.get(), appServicesProvider.get(), factoriesProvider.get(), defaultFactoryProvider.get(), defaultBiddingFactoryProvider.get(), rtbAdAdapterFactoryProvider.get());
  }

  public static EagerAdapterInitServiceFactory create(Provider<Context> contextProvider, Provider<AppService> appServicesProvider, Provider<Set<AdapterFactory>> factoriesProvider, Provider<AdapterFactory> defaultFactoryProvider, Provider<AdapterFactory> defaultBiddingFactoryProvider, Provider<AdapterFactory> rtbAdAdapterFactoryProvider) {
    return new EagerAdapterInitServiceFactory(contextProvider, appServicesProvider, factoriesProvider, defaultFactoryProvider, defaultBiddingFactoryProvider, rtbAdAdapterFactoryProvider);
  }

  public static EagerAdapterInitService newInstance(Context context, AppService appServices, Set<AdapterFactory> factories, AdapterFactory defaultFactory, AdapterFactory defaultBiddingFactory, AdapterFactory rtbAdAdapterFactory) {
    return new EagerAdapterInitService(context, appServices, factories, defaultFactory, defaultBiddingFactory, rtbAdAdapterFactory);
  }
}
