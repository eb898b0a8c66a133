package telemetry.delivery;

import app.consent.ConsentState;
import connectivity.ConnectivityObserver;
import dagger.internal.Factory;
import javax.inject.Provider;
import kotlinx.coroutines.CoroutineScope;
import telemetry.TelemetrySender;
import telemetryconfig.EndpointProvider;

public final class TelemetryDeliveryQueueModule implements Factory<TelemetryDeliveryQueueImpl> {
  private final Provider<CoroutineScope> scopeProvider;

  private final Provider<TelemetrySender> senderProvider;

  private final Provider<EndpointProvider> baseUrlResolverProvider;

  private final Provider<ConsentState> privacyServiceProvider;

  private final Provider<ConnectivityObserver> connectivityObserverProvider;

  public TelemetryDeliveryQueueModule(Provider<CoroutineScope> scopeProvider, Provider<TelemetrySender> senderProvider, Provider<EndpointProvider> baseUrlResolverProvider, Provider<ConsentState> privacyServiceProvider, Provider<ConnectivityObserver> connectivityObserverProvider) {
    this.scopeProvider = scopeProvider;
    this.senderProvider = senderProvider;
    this.baseUrlResolverProvider = baseUrlResolverProvider;
    this.privacyServiceProvider = privacyServiceProvider;
    this.connectivityObserverProvider = connectivityObserverProvider;
  }

  @Override
  public TelemetryDeliveryQueueImpl get() {
    return newInstance(scopeProvider.get(), senderProvider.get(), baseUrlResolverProvider.get(), privacyServiceProvider.get(), connectivityObserverProvider.get());
  }

  public static TelemetryDeliveryQueueModule create(Provider<CoroutineScope> scopeProvider, Provider<TelemetrySender> senderProvider, Provider<EndpointProvider> baseUrlResolverProvider, Provider<ConsentState> privacyServiceProvider, Provider<ConnectivityObserver> connectivityObserverProvider) {
    return new TelemetryDeliveryQueueModule(scopeProvider, senderProvider, baseUrlResolverProvider, privacyServiceProvider, connectivityObserverProvider);
  }

  public static TelemetryDeliveryQueueImpl newInstance(CoroutineScope scope, TelemetrySender sender, EndpointProvider baseUrlResolver, ConsentState privacyService, ConnectivityObserver connectivityObserver) {
    return new TelemetryDeliveryQueueImpl(scope, sender, baseUrlResolver, privacyService, connectivityObserver);
  }
}
