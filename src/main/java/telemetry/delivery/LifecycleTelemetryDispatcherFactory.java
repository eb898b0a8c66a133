package telemetry.delivery;

import app.consent.ConsentState;
import app.inventory.config.ConfigRepository;
import dagger.internal.Factory;
import javax.inject.Provider;
import kotlinx.coroutines.CoroutineScope;
import telemetry.TelemetrySender;
import telemetryconfig.EndpointProvider;

public final class LifecycleTelemetryDispatcherFactory implements Factory<LifecycleTelemetryDispatcherImpl> {
  private final Provider<CoroutineScope> scopeProvider;

  private final Provider<TelemetrySender> senderProvider;

  private final Provider<EndpointProvider> baseUrlResolverProvider;

  private final Provider<ConfigRepository> configServiceProvider;

  private final Provider<ConsentState> privacyServiceProvider;

  public LifecycleTelemetryDispatcherFactory(Provider<CoroutineScope> scopeProvider, Provider<TelemetrySender> senderProvider, Provider<EndpointProvider> baseUrlResolverProvider, Provider<ConfigRepository> configServiceProvider, Provider<ConsentState> privacyServiceProvider) {
    this.scopeProvider = scopeProvider;
    this.senderProvider = senderProvider;
    this.baseUrlResolverProvider = baseUrlResolverProvider;
    this.configServiceProvider = configServiceProvider;
    this.privacyServiceProvider = privacyServiceProvider;
  }

  @Override
  public LifecycleTelemetryDispatcherImpl get() {
    return newInstance(scopeProvider.get(), senderProvider.get(), baseUrlResolverProvider.get(), configServiceProvider.get(), privacyServiceProvider.get());
  }

  public static LifecycleTelemetryDispatcherFactory create(Provider<CoroutineScope> scopeProvider, Provider<TelemetrySender> senderProvider, Provider<EndpointProvider> baseUrlResolverProvider, Provider<ConfigRepository> configServiceProvider, Provider<ConsentState> privacyServiceProvider) {
    return new LifecycleTelemetryDispatcherFactory(scopeProvider, senderProvider, baseUrlResolverProvider, configServiceProvider, privacyServiceProvider);
  }

  public static LifecycleTelemetryDispatcherImpl newInstance(CoroutineScope scope, TelemetrySender sender, EndpointProvider baseUrlResolver, ConfigRepository configService, ConsentState privacyService) {
    return new LifecycleTelemetryDispatcherImpl(scope, sender, baseUrlResolver, configService, privacyService);
  }
}
