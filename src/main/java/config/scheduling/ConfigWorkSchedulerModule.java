/*
 * Builds ConfigWorkScheduler for dependency injection from the application context and the
 * telemetry service, both held as providers since create.
 */
package config.scheduling;

import android.content.Context;
import app.telemetry.TelemetryService;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class ConfigWorkSchedulerModule implements Factory<ConfigWorkScheduler> {
  private final Provider<Context> appContextProvider;

  private final Provider<TelemetryService> telemetryServiceProvider;

  public ConfigWorkSchedulerModule(Provider<Context> appContextProvider, Provider<TelemetryService> telemetryServiceProvider) {
    this.appContextProvider = appContextProvider;
    this.telemetryServiceProvider = telemetryServiceProvider;
  }

  @Override
  public ConfigWorkScheduler get() {
    // The context is resolved here, but the telemetry provider itself is passed on, so this
    // factory never calls get on it; when the service is resolved is left to the scheduler.
    return newInstance(appContextProvider.get(), telemetryServiceProvider);
  }

  public static ConfigWorkSchedulerModule create(Provider<Context> appContextProvider, Provider<TelemetryService> telemetryServiceProvider) {
    return new ConfigWorkSchedulerModule(appContextProvider, telemetryServiceProvider);
  }

  public static ConfigWorkScheduler newInstance(Context appContext, Provider<TelemetryService> telemetryService) {
    return new ConfigWorkScheduler(appContext, telemetryService);
  }
}
