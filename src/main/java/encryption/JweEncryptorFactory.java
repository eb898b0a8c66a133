/*
 * Builds JweEncryptor for dependency injection from a TelemetryProvider, held in
 * keyProviderProvider.
 */
package encryption;

import auth.jwe.JweEncryptor;
import dagger.internal.Factory;
import javax.inject.Provider;
import telemetryconfig.TelemetryProvider;

public final class JweEncryptorFactory implements Factory<JweEncryptor> {
  private final Provider<TelemetryProvider> keyProviderProvider;

  public JweEncryptorFactory(Provider<TelemetryProvider> keyProviderProvider) {
    this.keyProviderProvider = keyProviderProvider;
  }

  @Override
  public JweEncryptor get() {
    // The TelemetryProvider is resolved on every call, and each call constructs a new JweEncryptor
    // around it, with no instance kept here.
    return newInstance(keyProviderProvider.get());
  }

  public static JweEncryptorFactory create(Provider<TelemetryProvider> keyProviderProvider) {
    return new JweEncryptorFactory(keyProviderProvider);
  }

  public static JweEncryptor newInstance(TelemetryProvider keyProvider) {
    return new JweEncryptor(keyProvider);
  }
}
