package telemetry.payload;

import app.device.AdvertisingInfoProvider;
import app.user.UserProfile;
import dagger.internal.Factory;
import javax.inject.Provider;
import telemetry2.FailurePayloadBuilderImpl;
import telemetry3.TelemetryIdentity;

public final class FailurePayloadBuilderFactory implements Factory<FailurePayloadBuilderImpl> {
  private final Provider<AdvertisingInfoProvider> environmentInfoProvider;

  private final Provider<UserProfile> ppsContextProvider;

  private final Provider<TelemetryIdentity> instanceProviderProvider;

  public FailurePayloadBuilderFactory(Provider<AdvertisingInfoProvider> environmentInfoProvider, Provider<UserProfile> ppsContextProvider, Provider<TelemetryIdentity> instanceProviderProvider) {
    this.environmentInfoProvider = environmentInfoProvider;
    this.ppsContextProvider = ppsContextProvider;
    this.instanceProviderProvider = instanceProviderProvider;
  }

  @Override
  public FailurePayloadBuilderImpl get() {
    return newInstance(environmentInfoProvider.get(), ppsContextProvider.get(), instanceProviderProvider.get());
  }

  public static FailurePayloadBuilderFactory create(Provider<AdvertisingInfoProvider> environmentInfoProvider, Provider<UserProfile> ppsContextProvider, Provider<TelemetryIdentity> instanceProviderProvider) {
    return new FailurePayloadBuilderFactory(environmentInfoProvider, ppsContextProvider, instanceProviderProvider);
  }

  public static FailurePayloadBuilderImpl newInstance(AdvertisingInfoProvider environmentInfo, UserProfile ppsContext, TelemetryIdentity instanceProvider) {
    return new FailurePayloadBuilderImpl(environmentInfo, ppsContext, instanceProvider);
  }
}
