/*
 * Builds FileConfigPersistence for dependency injection from the application context and the
 * AdvertisingInfoProvider, both held as providers from create and both resolved on each get.
 */
package config.storage;

import android.content.Context;
import app.device.AdvertisingInfoProvider;
import dagger.internal.Factory;
import javax.inject.Provider;
import storage.FileConfigPersistence;

public final class ConfigPersistenceModule implements Factory<FileConfigPersistence> {
  private final Provider<Context> appContextProvider;

  private final Provider<AdvertisingInfoProvider> environmentInfoProvider;

  public ConfigPersistenceModule(Provider<Context> appContextProvider, Provider<AdvertisingInfoProvider> environmentInfoProvider) {
    this.appContextProvider = appContextProvider;
    this.environmentInfoProvider = environmentInfoProvider;
  }

  @Override
  public FileConfigPersistence get() {
    // Every call resolves both providers and constructs a new FileConfigPersistence; nothing is
    // cached here, so any sharing of one store has to come from whoever wraps this factory.
    return newInstance(appContextProvider.get(), environmentInfoProvider.get());
  }

  public static ConfigPersistenceModule create(Provider<Context> appContextProvider, Provider<AdvertisingInfoProvider> environmentInfoProvider) {
    return new ConfigPersistenceModule(appContextProvider, environmentInfoProvider);
  }

  public static FileConfigPersistence newInstance(Context appContext, AdvertisingInfoProvider environmentInfo) {
    return new FileConfigPersistence(appContext, environmentInfo);
  }
}
