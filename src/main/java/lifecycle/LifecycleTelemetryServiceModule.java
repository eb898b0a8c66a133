/*
 * Builds LifecycleTelemetryServiceImpl for dependency injection from five dependencies: a
 * coroutine scope, the ConfigRepository, a LifecyclePayloadBuilder, a JsonEncryptor and a
 * TelemetryDispatcher. The builder is taken as the LifecyclePayloadBuilder type rather than
 * LifecyclePayloadBuilderImpl, so which builder arrives is decided by the provider given to
 * create. create stores the providers; get resolves them and goes through newInstance, the only
 * call of the constructor.
 */
package lifecycle;

import app.inventory.config.ConfigRepository;
import auth.jwe.JsonEncryptor;
import dagger.internal.Factory;
import javax.inject.Provider;
import kotlinx.coroutines.CoroutineScope;
import lifecycle2.LifecyclePayloadBuilder;
import lifecycle2.LifecycleTelemetryServiceImpl;
import telemetry.delivery.TelemetryDispatcher;

public final class LifecycleTelemetryServiceModule implements Factory<LifecycleTelemetryServiceImpl> {
  private final Provider<CoroutineScope> scopeProvider;

  private final Provider<ConfigRepository> configServiceProvider;

  private final Provider<LifecyclePayloadBuilder> payloadBuilderProvider;

  private final Provider<JsonEncryptor> encryptorProvider;

  private final Provider<TelemetryDispatcher> dispatcherProvider;

  public LifecycleTelemetryServiceModule(Provider<CoroutineScope> scopeProvider, Provider<ConfigRepository> configServiceProvider, Provider<LifecyclePayloadBuilder> payloadBuilderProvider, Provider<JsonEncryptor> encryptorProvider, Provider<TelemetryDispatcher> dispatcherProvider) {
    this.scopeProvider = scopeProvider;
    this.configServiceProvider = configServiceProvider;
    this.payloadBuilderProvider = payloadBuilderProvider;
    this.encryptorProvider = encryptorProvider;
    this.dispatcherProvider = dispatcherProvider;
  }

  @Override
  public LifecycleTelemetryServiceImpl get() {
    // All five providers are resolved in constructor order on every call, so each get yields a new
    // service; whether the scope, encryptor and dispatcher are shared between services depends on
    // the providers passed to create.
    return newInstance(scopeProvider.get(), configServiceProvider.get(), payloadBuilderProvider.get(), encryptorProvider.get(), dispatcherProvider.get());
  }

  public static LifecycleTelemetryServiceModule create(Provider<CoroutineScope> scopeProvider, Provider<ConfigRepository> configServiceProvider, Provider<LifecyclePayloadBuilder> payloadBuilderProvider, Provider<JsonEncryptor> encryptorProvider, Provider<TelemetryDispatcher> dispatcherProvider) {
    return new LifecycleTelemetryServiceModule(scopeProvider, configServiceProvider, payloadBuilderProvider, encryptorProvider, dispatcherProvider);
  }

  public static LifecycleTelemetryServiceImpl newInstance(CoroutineScope scope, ConfigRepository configService, LifecyclePayloadBuilder payloadBuilder, JsonEncryptor encryptor, TelemetryDispatcher dispatcher) {
    return new LifecycleTelemetryServiceImpl(scope, configService, payloadBuilder, encryptor, dispatcher);
  }
}
