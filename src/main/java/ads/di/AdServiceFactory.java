/*
 * Supplies the AppService binding to Dagger. The constructor only stores eleven providers and
 * calls get() on none of them, so the component can build this factory while its ConfigRepository
 * provider is still an unset delegate. Each get() pulls one value from every provider, in
 * constructor order, and passes them to provideAdService. That method builds the service through
 * CoreServicesModule.createAppServices and throws NullPointerException if the result is null. No
 * instance is kept here, so every get() builds a new AppService; the component wraps this factory
 * in DoubleCheck to share one.
 */
package ads.di;

import app.ads2.AppService;

import com.elvelin.inventory.navidad.core.common.TaskExecutor;

import app.inventory.config.ConfigRepository;
import app.consent.ConsentState;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import lifecycle2.LifecycleEventSink;
import app.user.UserProfile;
import app.safearea.SafeAreaStore;
import ads.runtime.AdRegistry;
import ads.runtime.EnvironmentProvider;
import ads.runtime.PersistenceService;
import ads.runtime.UserTargeting;
import testads.TestAdsSettings;

public final class AdServiceFactory implements Factory<AppService> {
  /**
   * Go by the declared type: this provider yields the ConfigRepository, which becomes the first
   * argument of createAppServices.
   */
  private final Provider<ConfigRepository> adServiceProvider;

  private final Provider<ConsentState> adSessionProvider;

  private final Provider<TestAdsSettings> eventProvider;

  private final Provider<PersistenceService> clockProvider;

  private final Provider<UserTargeting> idProvider;

  private final Provider<UserProfile> timerProvider;

  private final Provider<AdRegistry> appInfoProvider;

  private final Provider<EnvironmentProvider> deviceInfoProvider;

  private final Provider<TaskExecutor> sessionProvider;

  private final Provider<LifecycleEventSink> settingsProvider;

  private final Provider<SafeAreaStore> sessionStoreProvider;

  /**
   * Pure field assignment with no validation or resolution, so a provider that would fail on get()
   * only fails once get() below runs.
   */
  public AdServiceFactory(Provider<ConfigRepository> adServiceProvider,
      Provider<ConsentState> adSessionProvider, Provider<TestAdsSettings> eventProvider,
      Provider<PersistenceService> clockProvider, Provider<UserTargeting> idProvider,
      Provider<UserProfile> timerProvider, Provider<AdRegistry> appInfoProvider,
      Provider<EnvironmentProvider> deviceInfoProvider, Provider<TaskExecutor> sessionProvider,
      Provider<LifecycleEventSink> settingsProvider, Provider<SafeAreaStore> sessionStoreProvider) {
    this.adServiceProvider = adServiceProvider;
    this.adSessionProvider = adSessionProvider;
    this.eventProvider = eventProvider;
    this.clockProvider = clockProvider;
    this.idProvider = idProvider;
    this.timerProvider = timerProvider;
    this.appInfoProvider = appInfoProvider;
    this.deviceInfoProvider = deviceInfoProvider;
    this.sessionProvider = sessionProvider;
    this.settingsProvider = settingsProvider;
    this.sessionStoreProvider = sessionStoreProvider;
  }

  /**
   * The component builds this binding through this entry point; it takes the same parameter order
   * as the constructor.
   */
  public static AdServiceFactory create(Provider<ConfigRepository> adServiceProvider,
      Provider<ConsentState> adSessionProvider, Provider<TestAdsSettings> eventProvider,
      Provider<PersistenceService> clockProvider, Provider<UserTargeting> idProvider,
      Provider<UserProfile> timerProvider, Provider<AdRegistry> appInfoProvider,
      Provider<EnvironmentProvider> deviceInfoProvider, Provider<TaskExecutor> sessionProvider,
      Provider<LifecycleEventSink> settingsProvider, Provider<SafeAreaStore> sessionStoreProvider) {
    return new AdServiceFactory(adServiceProvider, adSessionProvider, eventProvider, clockProvider, idProvider, timerProvider, appInfoProvider, deviceInfoProvider, sessionProvider, settingsProvider, sessionStoreProvider);
  }

  /**
   * Arguments reach createAppServices positionally, so the order here must match that method's
   * parameters exactly.
   */
  public static AppService provideAdService(ConfigRepository configRepository,
      ConsentState consentState, TestAdsSettings testAdsSettings,
      PersistenceService persistenceService, UserTargeting userTargeting, UserProfile userProfile,
      AdRegistry adRegistry, EnvironmentProvider environmentProvider, TaskExecutor taskExecutor,
      LifecycleEventSink lifecycleEventSink, SafeAreaStore safeAreaStore) {
    return Preconditions.checkNotNullFromProvides(CoreServicesModule.createAppServices(configRepository, consentState, testAdsSettings, persistenceService, userTargeting, userProfile, adRegistry, environmentProvider, taskExecutor, lifecycleEventSink, safeAreaStore));
  }

  @Override
  public AppService get() {
    // Providers resolve left to right, so a provider that throws stops the call before
    // createAppServices runs and nothing is built.
    return provideAdService(adServiceProvider.get(), adSessionProvider.get(), eventProvider.get(), clockProvider.get(), idProvider.get(), timerProvider.get(), appInfoProvider.get(), deviceInfoProvider.get(), sessionProvider.get(), settingsProvider.get(), sessionStoreProvider.get());
  }
}
