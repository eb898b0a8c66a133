package telemetry.transport;

import dagger.internal.Factory;
import javax.inject.Provider;
import kotlinx.coroutines.CoroutineDispatcher;
import okhttp3.OkHttpClient;
import telemetry.OkHttpTelemetrySender;

public final class OkHttpTelemetrySenderModule implements Factory<OkHttpTelemetrySender> {
  private final Provider<OkHttpClient> clientProvider;

  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  public OkHttpTelemetrySenderModule(Provider<OkHttpClient> clientProvider, Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.clientProvider = clientProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public OkHttpTelemetrySender get() {
    return newInstance(clientProvider.get(), ioDispatcherProvider.get());
  }

  public static OkHttpTelemetrySenderModule create(Provider<OkHttpClient> clientProvider, Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new OkHttpTelemetrySenderModule(clientProvider, ioDispatcherProvider);
  }

  public static OkHttpTelemetrySender newInstance(OkHttpClient client, CoroutineDispatcher ioDispatcher) {
    return new OkHttpTelemetrySender(client, ioDispatcher);
  }
}
