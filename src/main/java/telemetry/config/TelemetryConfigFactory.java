package telemetry.config;

import app.inventory.config.ConfigRepository;
import dagger.internal.Factory;
import javax.inject.Provider;
import telemetryconfig.TelemetryConfigProvider;

public final class TelemetryConfigFactory implements Factory<TelemetryConfigProvider> {
  private final Provider<ConfigRepository> configServiceProvider;

  public TelemetryConfigFactory(Provider<ConfigRepository> configServiceProvider) {
    this.configServiceProvider = configServiceProvider;
  }

  @Override
  public TelemetryConfigProvider get() {
    return newInstance(configServiceProvider.get());
  }

  public static TelemetryConfigFactory create(Provider<ConfigRepository> configServiceProvider) {
    return new TelemetryConfigFactory(configServiceProvider);
  }

  public static TelemetryConfigProvider newInstance(ConfigRepository configService) {
    return new TelemetryConfigProvider(configService);
  }
}
