/*
 * Supplies ConfigServiceImpl to Dagger. get draws one value from each of seven providers and
 * passes them to newInstance, which calls the constructor. The seven are the app context, config
 * fetcher, persistence, variant store, scheduler, app scope and IO dispatcher. Nothing is cached,
 * so whether two gets share a service depends on how this factory is scoped by its binding.
 */
package config;

import android.content.Context;
import app.config.fetch.ConfigFetcher;
import app.inventory.config.ConfigServiceImpl;
import config.scheduling.ConfigScheduler;
import dagger.internal.Factory;
import javax.inject.Provider;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;
import storage.ConfigPersistence;
import storage.VariantStore;

public final class ConfigServiceModule implements Factory<ConfigServiceImpl> {
  private final Provider<Context> appContextProvider;

  private final Provider<ConfigFetcher> fetcherProvider;

  private final Provider<ConfigPersistence> persistenceProvider;

  private final Provider<VariantStore> variantStoreProvider;

  private final Provider<ConfigScheduler> schedulerProvider;

  private final Provider<CoroutineScope> appScopeProvider;

  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  /**
   * Only stores the providers; nothing is fetched or built until get, so constructing this module
   * does not touch the fetcher, storage or scheduler.
   */
  public ConfigServiceModule(Provider<Context> appContextProvider, Provider<ConfigFetcher> fetcherProvider, Provider<ConfigPersistence> persistenceProvider, Provider<VariantStore> variantStoreProvider, Provider<ConfigScheduler> schedulerProvider, Provider<CoroutineScope> appScopeProvider, Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.appContextProvider = appContextProvider;
    this.fetcherProvider = fetcherProvider;
    this.persistenceProvider = persistenceProvider;
    this.variantStoreProvider = variantStoreProvider;
    this.schedulerProvider = schedulerProvider;
    this.appScopeProvider = appScopeProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public ConfigServiceImpl get() {
    // Providers are read in constructor order on every call; any provider bound to build fresh
    // objects gives a fresh dependency, and so a fresh service, each time.
    return newInstance(appContextProvider.get(), fetcherProvider.get(), persistenceProvider.get(), variantStoreProvider.get(), schedulerProvider.get(), appScopeProvider.get(), ioDispatcherProvider.get());
  }

  public static ConfigServiceModule create(Provider<Context> appContextProvider, Provider<ConfigFetcher> fetcherProvider, Provider<ConfigPersistence> persistenceProvider, Provider<VariantStore> variantStoreProvider, Provider<ConfigScheduler> schedulerProvider, Provider<CoroutineScope> appScopeProvider, Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new ConfigServiceModule(appContextProvider, fetcherProvider, persistenceProvider, variantStoreProvider, schedulerProvider, appScopeProvider, ioDispatcherProvider);
  }

  /**
   * Builds the service straight from ready values without going through any provider; the argument
   * order matches ConfigServiceImpl's constructor.
   */
  public static ConfigServiceImpl newInstance(Context appContext, ConfigFetcher fetcher, ConfigPersistence persistence, VariantStore variantStore, ConfigScheduler scheduler, CoroutineScope appScope, CoroutineDispatcher ioDispatcher) {
    return new ConfigServiceImpl(appContext, fetcher, persistence, variantStore, scheduler, appScope, ioDispatcher);
  }
}
