package telemetry.config;

import app.inventory.config.ConfigRepository;
import dagger.internal.Factory;
import javax.inject.Provider;
import telemetryconfig.ConfigEndpointProvider;

public final class ConfigEndpointProviderModule implements Factory<ConfigEndpointProvider> {
  private final Provider<ConfigRepository> configServiceProvider;

  public ConfigEndpointProviderModule(Provider<ConfigRepository> configServiceProvider) {
    this.configServiceProvider = configServiceProvider;
  }

  @Override
  public ConfigEndpointProvider get() {
    return newInstance(configServiceProvider.get());
  }

  public static ConfigEndpointProviderModule create(Provider<ConfigRepository> configServiceProvider) {
    return new ConfigEndpointProviderModule(configServiceProvider);
  }

  public static ConfigEndpointProvider newInstance(ConfigRepository configService) {
    return new ConfigEndpointProvider(configService);
  }
}
