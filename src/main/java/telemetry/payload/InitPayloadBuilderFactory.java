package telemetry.payload;

import app.consent.ConsentState;
import app.device.AdvertisingInfoProvider;
import app.user.UserProfile;
import dagger.internal.Factory;
import javax.inject.Provider;
import telemetry2.InitPayloadBuilderImpl;
import telemetry3.TelemetryIdentity;

public final class InitPayloadBuilderFactory implements Factory<InitPayloadBuilderImpl> {
  private final Provider<AdvertisingInfoProvider> environmentInfoProvider;

  private final Provider<ConsentState> privacyServiceProvider;

  private final Provider<UserProfile> ppsContextProvider;

  private final Provider<TelemetryIdentity> instanceProviderProvider;

  public InitPayloadBuilderFactory(Provider<AdvertisingInfoProvider> environmentInfoProvider, Provider<ConsentState> privacyServiceProvider, Provider<UserProfile> ppsContextProvider, Provider<TelemetryIdentity> instanceProviderProvider) {
    this.environmentInfoProvider = environmentInfoProvider;
    this.privacyServiceProvider = privacyServiceProvider;
    this.ppsContextProvider = ppsContextProvider;
    this.instanceProviderProvider = instanceProviderProvider;
  }

  @Override
  public InitPayloadBuilderImpl get() {
    return newInstance(environmentInfoProvider.get(), privacyServiceProvider.get(), ppsContextProvider.get(), instanceProviderProvider.get());
  }

  public static InitPayloadBuilderFactory create(Provider<AdvertisingInfoProvider> environmentInfoProvider, Provider<ConsentState> privacyServiceProvider, Provider<UserProfile> ppsContextProvider, Provider<TelemetryIdentity> instanceProviderProvider) {
    return new InitPayloadBuilderFactory(environmentInfoProvider, privacyServiceProvider, ppsContextProvider, instanceProviderProvider);
  }

  public static InitPayloadBuilderImpl newInstance(AdvertisingInfoProvider environmentInfo, ConsentState privacyService, UserProfile ppsContext, TelemetryIdentity instanceProvider) {
    return new InitPayloadBuilderImpl(environmentInfo, privacyService, ppsContext, instanceProvider);
  }
}
