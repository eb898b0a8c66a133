/*
 * Builds LifecyclePayloadBuilderImpl for dependency injection from four dependencies: the
 * AdvertisingInfoProvider, the ConfigRepository, the UserProfile and the TelemetryIdentity. create
 * stores their providers, get resolves them, and newInstance passes them to the constructor in
 * that fixed order.
 */
package lifecycle;

import app.device.AdvertisingInfoProvider;
import app.inventory.config.ConfigRepository;
import app.user.UserProfile;
import dagger.internal.Factory;
import javax.inject.Provider;
import lifecycle2.LifecyclePayloadBuilderImpl;
import telemetry3.TelemetryIdentity;

public final class LifecyclePayloadBuilderFactory implements Factory<LifecyclePayloadBuilderImpl> {
  private final Provider<AdvertisingInfoProvider> environmentInfoProvider;

  private final Provider<ConfigRepository> configServiceProvider;

  private final Provider<UserProfile> ppsContextProvider;

  private final Provider<TelemetryIdentity> instanceProviderProvider;

  public LifecyclePayloadBuilderFactory(Provider<AdvertisingInfoProvider> environmentInfoProvider, Provider<ConfigRepository> configServiceProvider, Provider<UserProfile> ppsContextProvider, Provider<TelemetryIdentity> instanceProviderProvider) {
    this.environmentInfoProvider = environmentInfoProvider;
    this.configServiceProvider = configServiceProvider;
    this.ppsContextProvider = ppsContextProvider;
    this.instanceProviderProvider = instanceProviderProvider;
  }

  @Override
  public LifecyclePayloadBuilderImpl get() {
    // Resolves the four providers left to right, in constructor order, on every call and returns a
    // new builder; a provider that throws stops the build before the later ones are resolved.
    return newInstance(environmentInfoProvider.get(), configServiceProvider.get(), ppsContextProvider.get(), instanceProviderProvider.get());
  }

  public static LifecyclePayloadBuilderFactory create(Provider<AdvertisingInfoProvider> environmentInfoProvider, Provider<ConfigRepository> configServiceProvider, Provider<UserProfile> ppsContextProvider, Provider<TelemetryIdentity> instanceProviderProvider) {
    return new LifecyclePayloadBuilderFactory(environmentInfoProvider, configServiceProvider, ppsContextProvider, instanceProviderProvider);
  }

  /**
   * Forwards the four arguments unchanged to the constructor, so callers that already hold the
   * dependencies get the same wiring as get.
   */
  public static LifecyclePayloadBuilderImpl newInstance(AdvertisingInfoProvider environmentInfo, ConfigRepository configService, UserProfile ppsContext, TelemetryIdentity instanceProvider) {
    return new LifecyclePayloadBuilderImpl(environmentInfo, configService, ppsContext, instanceProvider);
  }
}
