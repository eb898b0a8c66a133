/*
 * Builds TelemetryServiceImpl for dependency injection from seven dependencies: a coroutine scope,
 * the ConfigRepository, a ConfigFetcher, an InitPayloadBuilder, a FailurePayloadBuilder, a
 * JsonEncryptor and a TelemetryDeliveryQueue. create stores their providers; get resolves all
 * seven and passes them to newInstance, the only call of the constructor. The fetcher and builders
 * are taken by type, so the implementations used are whatever the providers given to create
 * supply.
 */
package telemetry;

import app.config.fetch.ConfigFetcher;
import app.inventory.config.ConfigRepository;
import app.telemetry.TelemetryServiceImpl;
import auth.jwe.JsonEncryptor;
import dagger.internal.Factory;
import javax.inject.Provider;
import kotlinx.coroutines.CoroutineScope;
import telemetry.delivery.TelemetryDeliveryQueue;
import telemetry2.FailurePayloadBuilder;
import telemetry2.InitPayloadBuilder;

public final class TelemetryServiceModule implements Factory<TelemetryServiceImpl> {
  private final Provider<CoroutineScope> scopeProvider;

  private final Provider<ConfigRepository> configServiceProvider;

  private final Provider<ConfigFetcher> configFetcherProvider;

  private final Provider<InitPayloadBuilder> initPayloadBuilderProvider;

  private final Provider<FailurePayloadBuilder> failurePayloadBuilderProvider;

  private final Provider<JsonEncryptor> encryptorProvider;

  private final Provider<TelemetryDeliveryQueue> queueProvider;

  public TelemetryServiceModule(Provider<CoroutineScope> scopeProvider, Provider<ConfigRepository> configServiceProvider, Provider<ConfigFetcher> configFetcherProvider, Provider<InitPayloadBuilder> initPayloadBuilderProvider, Provider<FailurePayloadBuilder> failurePayloadBuilderProvider, Provider<JsonEncryptor> encryptorProvider, Provider<TelemetryDeliveryQueue> queueProvider) {
    this.scopeProvider = scopeProvider;
    this.configServiceProvider = configServiceProvider;
    this.configFetcherProvider = configFetcherProvider;
    this.initPayloadBuilderProvider = initPayloadBuilderProvider;
    this.failurePayloadBuilderProvider = failurePayloadBuilderProvider;
    this.encryptorProvider = encryptorProvider;
    this.queueProvider = queueProvider;
  }

  @Override
  public TelemetryServiceImpl get() {
    // Resolves the seven providers left to right in constructor order on every call and returns a
    // new service each time; if one provider throws, the ones after it are not resolved and no
    // service is built.
    return newInstance(scopeProvider.get(), configServiceProvider.get(), configFetcherProvider.get(), initPayloadBuilderProvider.get(), failurePayloadBuilderProvider.get(), encryptorProvider.get(), queueProvider.get());
  }

  public static TelemetryServiceModule create(Provider<CoroutineScope> scopeProvider, Provider<ConfigRepository> configServiceProvider, Provider<ConfigFetcher> configFetcherProvider, Provider<InitPayloadBuilder> initPayloadBuilderProvider, Provider<FailurePayloadBuilder> failurePayloadBuilderProvider, Provider<JsonEncryptor> encryptorProvider, Provider<TelemetryDeliveryQueue> queueProvider) {
    return new TelemetryServiceModule(scopeProvider, configServiceProvider, configFetcherProvider, initPayloadBuilderProvider, failurePayloadBuilderProvider, encryptorProvider, queueProvider);
  }

  /**
   * The argument order mirrors the fields and create, so a new dependency has to be added at the
   * same position in the fields, both constructors, create and get.
   */
  public static TelemetryServiceImpl newInstance(CoroutineScope scope, ConfigRepository configService, ConfigFetcher configFetcher, InitPayloadBuilder initPayloadBuilder, FailurePayloadBuilder failurePayloadBuilder, JsonEncryptor encryptor, TelemetryDeliveryQueue queue) {
    return new TelemetryServiceImpl(scope, configService, configFetcher, initPayloadBuilder, failurePayloadBuilder, encryptor, queue);
  }
}
