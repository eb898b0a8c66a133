/*
 * Builds and wires the ads object graph with Dagger. newBuilder returns a factory whose create
 * rejects a null Context or SDK object and then constructs AdsComponentImpl with new module
 * instances. The constructor runs initializeCore and then initializeExtras, which create providers
 * but call get() on none, so no service exists until a getter or inject asks for one. Many
 * bindings are wrapped in DoubleCheck, giving one instance per component. The ConfigRepository is
 * bound through a DelegateFactory, so the telemetry and scheduler providers that need it can be
 * created before it. inject then fills the SDK object from these providers.
 */
package ads.di;

import android.content.Context;
import android.content.SharedPreferences;

import ads.banner2.BannerAdStorageController;
import ads.banner.BannerAdFactory;
import ads.banner.BannerAdFactoryProvider;
import ads.cache2.AdCacheManager;
import ads.cache2.AdCacheManagerModule;
import ads.cache2.YieldOptimizerFactory;
import ads.cache2.YieldOptimizerFactoryModule;
import app.display.DisplayStateController;
import ads.display.DisplayStateFactoryModule;
import ads.display.StateControllerFactory;
import app.eagerinit.EagerAdapterInitService;
import ads.init.EagerAdapterInitServiceFactory;
import ad.display.AdDisplayRegistry;
import ad.display.AdUnitResultProcessor;
import ads.mrec2.ClosedAdEventReporter;
import ads.mrec.MrecAdFactory;
import ads.mrec.MrecAdFactoryProvider;
import app.ads.storage.AdStorageControllerImpl;
import ads.nativead.NativeAdFactory;
import ads.nativead.NativeAdFactoryProvider;
import ads.pricing.PriceStore;
import ads.pricing.PriceStoreModule;
import ads.registry.AdControllerProvider;
import ads.registry.ControllerRegistry;
import ads.registry.AdUnitProvider;
import ads.registry.AdUnitProviderFactory;
import ads.registry.AdTypeControllerFactory;
import ad.selection.StopConditionFactory;
import ad.selection.AdProcessorFactory;
import ads.selection.AdProcessorFactoryModule;
import ad.selection.DefaultSelectorProvider;
import ads.selection.DefaultSelectorProviderFactory;
import ad.selection.AdSelectorFactory;
import ads.selection.DynamicMediationSelectorFactory;
import ad.selection.SelectorProvider;

import app.device.AdvertisingInfoProvider;

import app.ads2.AppService;
import app.ads2.AppServiceInjector;

import com.elvelin.inventory.navidad.O7AdsNavidad;
import com.elvelin.inventory.navidad.adapters.bidding.ExternalBiddingAdAdapterFactory;
import com.elvelin.inventory.navidad.ads.banners.ui.BannerAdContainerChoreographerImpl;
import com.elvelin.inventory.navidad.ads.banners.ui.BannerAdContainerFactory;
import com.elvelin.inventory.navidad.ads.banners.ui.BannerAdContainerFactoryProvider;
import com.elvelin.inventory.navidad.ads.mrec.ui.MrecAdContainerChoreographer;
import com.elvelin.inventory.navidad.ads.mrec.ui.MrecAdContainerFactory;
import com.elvelin.inventory.navidad.ads.mrec.ui.MrecAdContainerFactoryProvider;
import com.elvelin.inventory.navidad.core.common.CoroutinesTaskExecutor;
import com.elvelin.inventory.navidad.core.common.CoroutinesTaskExecutorModule;
import com.elvelin.inventory.navidad.core.common.ForegroundState;
import com.elvelin.inventory.navidad.core.common.ForegroundStateFactory;
import com.elvelin.inventory.navidad.core.common.TaskExecutor;

import app.inventory.config.ConfigRepository;
import app.inventory.config.ConfigServiceImpl;
import config.ConfigServiceModule;
import app.config.fetch.ConfigFetcher;
import config.fetch.ConfigFetcherFactory;
import app.config.fetch.ConfigFetcherImpl;
import config.scheduling.ConfigScheduler;
import config.scheduling.ConfigWorkScheduler;
import config.scheduling.ConfigWorkSchedulerModule;
import storage.ConfigPersistence;
import config.storage.ConfigPersistenceModule;
import storage.FileConfigPersistence;
import storage.PrefsVariantStore;
import config.storage.PrefsVariantStoreModule;
import storage.VariantStore;

import connectivity.ConnectivityObserver;

import app.consent.ConsentStateImpl;
import consent.ConsentStateImplFactory;

import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.SetFactory;

import auth.jwe.JweEncryptor;
import encryption.JweEncryptorFactory;
import auth.jwe.JsonEncryptor;

import network.baseurl.BaseUrlCursor;

import performance.PerformanceTracker;

import java.util.Set;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;

import lifecycle2.LifecycleEventSink;
import lifecycle2.LifecyclePayloadBuilder;
import lifecycle.LifecyclePayloadBuilderFactory;
import lifecycle2.LifecyclePayloadBuilderImpl;
import lifecycle2.LifecycleTelemetryServiceImpl;
import lifecycle.LifecycleTelemetryServiceModule;

import mediation.AdapterFactory;
import mediation.AdapterFilterSource;
import mediation.AdapterFilterFactory;
import mediation.DefaultFilterSource;
import ad.adapter.AdAdapterProvider;
import mediation.adapters.DefaultAdAdapterModule;
import ad.adapter.DefaultAdAdapterProvider;
import mediation.bidding.ExternalBiddingAdapterModule;
import ad.external.NetworkAdapterFactory;
import mediation.network.NetworkAdAdapterModule;
import app.rtb.RtbAdAdapterFactory;
import mediation.rtb.RtbAdAdapterModule;

import app.networking.ExternalNetworkingService;

import app.rtb.notification.NotificationSender;

import okhttp3.OkHttpClient;

import app.async.SuspendProvider;

import app.user.UserProfile;
import profile.UserProfileModule;

import app.safearea.SafeAreaStoreImpl;
import safearea.SafeAreaStoreModule;

import ads.runtime.AdRegistry;
import services.AdRegistryModule;
import ads.runtime.FixedEnvironmentProvider;
import services.FixedEnvironmentProviderModule;
import ads.runtime.NetworkingService;
import services.NetworkingServiceFactory;
import ads.runtime.NetworkingServiceImpl;
import ads.runtime.PersistenceService;
import services.PersistenceServiceModule;
import ads.runtime.UserTargeting;
import services.UserTargetingModule;

import telemetry3.TelemetryIdentity;
import telemetry3.SharedPrefsIdentity;
import storage.PrefsPersistentStoreFactory;

import app.telemetry.TelemetryService;
import app.telemetry.TelemetryServiceImpl;
import telemetry.TelemetryServiceModule;
import telemetryconfig.ConfigEndpointProvider;
import telemetry.config.ConfigEndpointProviderModule;
import telemetryconfig.EndpointProvider;
import telemetry.config.TelemetryConfigFactory;
import telemetryconfig.TelemetryConfigProvider;
import telemetryconfig.TelemetryProvider;
import telemetry.delivery.TelemetryDispatcher;
import telemetry.delivery.LifecycleTelemetryDispatcherFactory;
import telemetry.delivery.LifecycleTelemetryDispatcherImpl;
import telemetry.delivery.TelemetryDeliveryQueue;
import telemetry.delivery.TelemetryDeliveryQueueImpl;
import telemetry.delivery.TelemetryDeliveryQueueModule;
import telemetry2.FailurePayloadBuilder;
import telemetry.payload.FailurePayloadBuilderFactory;
import telemetry2.FailurePayloadBuilderImpl;
import telemetry2.InitPayloadBuilder;
import telemetry.payload.InitPayloadBuilderFactory;
import telemetry2.InitPayloadBuilderImpl;
import telemetry.OkHttpTelemetrySender;
import telemetry.transport.OkHttpTelemetrySenderModule;
import telemetry.TelemetrySender;

import testads.TestAdsSettings;
import testads.TestAdsSettingsModule;

/**
 * Holds no state; every component is obtained through newBuilder.
 */
public final class DaggerAdsComponent {
  /**
   * Each call returns a new builder, and each create() call makes an independent component whose
   * DoubleCheck singletons are not shared with any other component.
   */
  public static AdsComponent.SdkFactory newBuilder() {
    return new ComponentBuilder();
  }

  private static final class ComponentBuilder implements AdsComponent.SdkFactory {
    @Override
    public AdsComponent create(Context context, O7AdsNavidad sdk) {
      // Both checks run before any provider is created, so a null argument fails with
      // NullPointerException and no partial graph is left behind.
      Preconditions.checkNotNull(context);
      Preconditions.checkNotNull(sdk);
      // The three module instances are created here, so callers can supply only the Context and
      // the SDK object.
      return new AdsComponentImpl(new ControllerModule(), new DispatcherModule(), new CoreServices(), context, sdk);
    }
  }

  /**
   * Providers live in fields, so the singleton scope is per instance: one ConfigRepository,
   * AppService and so on for each component.
   */
  private static final class AdsComponentImpl implements AdsComponent {
    /**
     * Returned as is by getApplicationContext and injectMembers; contextProvider wraps the same
     * object for the factories.
     */
    private final Context appContext;

    /**
     * Kept for getConsentStore and for the advertising info in injectMembers, which call the
     * module directly instead of going through a stored provider.
     */
    private final CoreServices appModule;

    /**
     * Kept only so injectMembers can ask for the tertiary dispatcher directly on each injection.
     */
    private final DispatcherModule sourceModule;

    private final AdsComponentImpl initialize = this;

    /**
     * Both init methods receive the same module instances, so every binding created from a module
     * shares that module's state.
     */
    private AdsComponentImpl(ControllerModule controllerModule, DispatcherModule sourceModule,
        CoreServices appModule, Context context, O7AdsNavidad sdkArg) {
      this.appContext = context;
      this.appModule = appModule;
      this.sourceModule = sourceModule;
      initializeCore(controllerModule, sourceModule, appModule, context, sdkArg);
      // Must run after initializeCore: it reads bannerLoader, appService, foregroundStateProvider
      // and other fields set there, and would capture null if run first.
      initializeExtras(controllerModule, sourceModule, appModule, context, sdkArg);
    }

    private Provider<Context> contextProvider;

    private Provider<ExternalNetworkingService> externalNetworkingServiceProvider;

    /**
     * Fields named ...ImplProvider hold the unmemoized factory; the interface-typed field next to
     * each wraps it in DoubleCheck and is the one consumers receive.
     */
    private Provider<NetworkingServiceImpl> networkingServiceImplProvider;

    private Provider<NetworkingService> networkingServiceProvider;

    private Provider<AdvertisingInfoProvider> advertisingInfoProvider;

    private Provider<BaseUrlCursor> baseUrlCursorProvider;

    private Provider<ConfigFetcherImpl> configFetcherImplProvider;

    private Provider<ConfigFetcher> configFetcherProvider;

    private Provider<FileConfigPersistence> fileConfigPersistenceProvider;

    private Provider<ConfigPersistence> configPersistenceProvider;

    private Provider<SharedPreferences> sharedPrefs;

    private Provider<PrefsVariantStore> prefsVariantStoreProvider;

    private Provider<VariantStore> variantStoreProvider;

    /**
     * Memoized default dispatcher; every scope produced by boundSource is built on this one
     * instance.
     */
    private Provider<CoroutineDispatcher> defaultSource;

    /**
     * Left unwrapped, so each consumer that calls get() receives its own new scope.
     */
    private Provider<CoroutineScope> boundSource;

    /**
     * A DelegateFactory until the config block in initializeCore sets its delegate; consumers
     * capture this object, not the inner provider.
     */
    private Provider<ConfigRepository> configRepositoryProvider;

    private Provider<ConsentStateImpl> consentStateProvider;

    private Provider<UserProfile> userProfileProvider;

    private Provider<SharedPrefsIdentity> prefsPersistentStoreProvider;

    private Provider<TelemetryIdentity> telemetryIdentityProvider;

    private Provider<InitPayloadBuilderImpl> initPayloadBuilderImplProvider;

    private Provider<InitPayloadBuilder> initPayloadBuilderProvider;

    private Provider<FailurePayloadBuilderImpl> failurePayloadBuilderImplProvider;

    private Provider<FailurePayloadBuilder> failurePayloadBuilderProvider;

    private Provider<TelemetryConfigProvider> telemetryConfigProvider;

    private Provider<TelemetryProvider> telemetryProvider;

    private Provider<JweEncryptor> jweEncryptorProvider;

    private Provider<JsonEncryptor> jsonEncryptorProvider;

    private Provider<OkHttpClient> httpClient;

    private Provider<CoroutineDispatcher> secondarySource;

    private Provider<OkHttpTelemetrySender> okHttpTelemetrySenderProvider;

    private Provider<TelemetrySender> telemetrySenderProvider;

    private Provider<ConfigEndpointProvider> configEndpointProvider;

    private Provider<EndpointProvider> endpointProvider;

    private Provider<ConnectivityObserver> connectivityObserverProvider;

    private Provider<TelemetryDeliveryQueueImpl> telemetryDeliveryQueueImplProvider;

    private Provider<TelemetryDeliveryQueue> telemetryDeliveryQueueProvider;

    private Provider<TelemetryServiceImpl> telemetryServiceImplProvider;

    private Provider<TelemetryService> telemetryService;

    private Provider<ConfigWorkScheduler> configWorkSchedulerProvider;

    private Provider<ConfigScheduler> configSchedulerProvider;

    private Provider<ConfigServiceImpl> configServiceImplProvider;

    private Provider<TestAdsSettings> testAdsSettingsProvider;

    private Provider<PersistenceService> persistenceServiceProvider;

    private Provider<UserTargeting> userTargetingProvider;

    private Provider<AdRegistry> adRegistryProvider;

    private Provider<FixedEnvironmentProvider> fixedEnvironmentProvider;

    private Provider<CoroutineDispatcher> quaternarySource;

    private Provider<CoroutinesTaskExecutor> coroutinesTaskExecutorProvider;

    private Provider<TaskExecutor> taskExecutorProvider;

    private Provider<LifecyclePayloadBuilderImpl> lifecyclePayloadBuilderImplProvider;

    private Provider<LifecyclePayloadBuilder> lifecyclePayloadBuilder;

    private Provider<LifecycleTelemetryDispatcherImpl> lifecycleTelemetryDispatcherImplProvider;

    private Provider<TelemetryDispatcher> telemetryDispatcherProvider;

    private Provider<LifecycleTelemetryServiceImpl> lifecycleTelemetryServiceImplProvider;

    private Provider<LifecycleEventSink> lifecycleEventSink;

    private Provider<SafeAreaStoreImpl> safeAreaStore;

    private Provider<AppService> appService;

    /**
     * Raw collection provider from AdapterFactoriesModule; consumers receive adapterFactorySet
     * built on it.
     */
    private Provider<Set<AdapterFactory>> allAdapterFactories;

    private Provider<Set<AdapterFactory>> adapterFactorySet;

    private Provider<NetworkAdapterFactory> networkAdAdapterFactory;

    private Provider<AdapterFactory> networkAdapterProvider;

    private Provider<ExternalBiddingAdAdapterFactory> externalBiddingAdapterFactory;

    private Provider<AdapterFactory> externalBiddingAdapterProvider;

    private Provider<RtbAdAdapterFactory> rtbAdAdapterFactory;

    private Provider<AdapterFactory> rtbAdapterProvider;

    private Provider<PerformanceTracker> performanceTrackerProvider;

    private Provider<DefaultFilterSource> filterSourceImpl;

    private Provider<AdapterFilterSource> filterSourceProvider;

    private Provider<DefaultAdAdapterProvider> defaultAdAdapterProvider;

    private Provider<AdAdapterProvider> adAdapterProvider;

    /**
     * Plain factory objects are kept in fields and adapted into the Provider fields that follow
     * them by the matching provide helpers.
     */
    private NativeAdFactory nativeAdFactory;

    private Provider<AdStorageControllerImpl.Factory> nativeAdFactoryProvider;

    private BannerAdFactory bannerAdFactory;

    private Provider<BannerAdStorageController.Factory> bannerAdStorageControllerFactoryProvider;

    private MrecAdFactory mrecAdFactory;

    private Provider<ClosedAdEventReporter.Factory> closedAdEventReporterFactoryProvider;

    private Provider<ControllerRegistry> controllerRegistryProvider;

    private Provider<NotificationSender> notificationSender;

    private Provider<AdSelectorFactory> adSelectorFactoryProvider;

    private Provider<ForegroundState> foregroundStateProvider;

    private Provider<StopConditionFactory> stopConditionFactoryProvider;

    private Provider<AdProcessorFactory> adProcessorFactory;

    private Provider<DefaultSelectorProvider> defaultSelectorProvider;

    private Provider<SelectorProvider> selectorProvider;

    private Provider<PriceStore> priceStoreProvider;

    private Provider<YieldOptimizerFactory> yieldOptimizerFactoryProvider;

    private Provider<AdCacheManager> adCacheManagerProvider;

    private Provider<AdTypeControllerFactory> adTypeControllerFactoryProvider;

    private Provider<AdDisplayRegistry> bannerLoader;

    private Provider<AdUnitResultProcessor> adUnitResultProcessorProvider;

    private StateControllerFactory stateControllerFactory;

    private Provider<DisplayStateController.Factory> displayStateControllerFactoryProvider;

    private Provider<AdDisplayRegistry> nativeLoader;

    private Provider<ads.banner.ShownTimeProcessor> shownTimeProcessorProvider;

    private BannerAdContainerFactory bannerAdContainerFactory;

    private Provider<BannerAdContainerChoreographerImpl.BannerAdContainerChoreographerFactory> bannerAdContainerChoreographerFactoryProvider;

    private MrecAdContainerFactory mrecAdContainerFactory;

    private Provider<MrecAdContainerChoreographer.MrecAdContainerChoreographerFactory> mrecAdContainerChoreographerFactoryProvider;

    private Provider<AdControllerProvider> adControllerProvider;

    private Provider<AdUnitProvider> adUnitProvider;

    private Provider<EagerAdapterInitService> eagerAdapterInitServiceProvider;

    /**
     * Creates providers in dependency order: each create call captures fields assigned on earlier
     * lines, so moving a line above one it reads would pass a null field in. The raw Provider
     * casts let an Impl-typed factory be stored in an interface-typed field, which the warning
     * suppression covers.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void initializeCore(ControllerModule controllerModule, DispatcherModule sourceModule2,
        CoreServices appModule2, Context context, O7AdsNavidad sdkArg) {
      // InstanceFactory returns the same Context on every get(), so it needs no DoubleCheck.
      this.contextProvider = InstanceFactory.create(context);
      // One expression sets three fields: the external networking provider, the unmemoized
      // NetworkingServiceImpl factory and the memoized NetworkingService that consumers use.
      this.networkingServiceProvider = DoubleCheck.provider((Provider) (networkingServiceImplProvider = NetworkingServiceFactory.create(externalNetworkingServiceProvider = ExternalNetworkingModule.create(appModule2))));
      // Neither this provider nor baseUrlCursorProvider is memoized, so each get() asks
      // CoreServices again.
      this.advertisingInfoProvider = AdvertisingModule.create(appModule2);
      this.baseUrlCursorProvider = BaseUrlModule.create(appModule2);
      this.configFetcherProvider = DoubleCheck.provider((Provider) (configFetcherImplProvider = ConfigFetcherFactory.create(networkingServiceProvider, advertisingInfoProvider, baseUrlCursorProvider)));
      this.configPersistenceProvider = DoubleCheck.provider((Provider) (fileConfigPersistenceProvider = ConfigPersistenceModule.create(contextProvider, advertisingInfoProvider)));
      // sharedPrefs is assigned inline here and read again by PrefsPersistentStoreFactory below,
      // so this line must stay above that one.
      this.variantStoreProvider = DoubleCheck.provider((Provider) (prefsVariantStoreProvider = PrefsVariantStoreModule.create(sharedPrefs = SharedPreferencesModule.create(appModule2))));
      // defaultSource is memoized but boundSource is not, so every scope handed out shares one
      // default dispatcher while each consumer owns its scope object.
      this.boundSource = BoundSourceFactory.create(sourceModule2, defaultSource = DoubleCheck.provider(SourceFactory.create(sourceModule2)));
      // The config repository is needed by its own dependencies, so it is bound through a delegate.
      this.configRepositoryProvider = new DelegateFactory<>();
      // Consent and user profile are singletons; the payload builders, delivery queue and
      // AppService below all receive these same two providers.
      this.consentStateProvider = DoubleCheck.provider(ConsentStateImplFactory.create());
      this.userProfileProvider = DoubleCheck.provider(UserProfileModule.create());
      this.telemetryIdentityProvider = DoubleCheck.provider((Provider) (prefsPersistentStoreProvider = PrefsPersistentStoreFactory.create(sharedPrefs)));
      // The raw javax.inject.Provider cast lets the Provider<ConsentStateImpl> fill a slot typed
      // for the consent-state interface.
      this.initPayloadBuilderProvider = DoubleCheck.provider((Provider) (initPayloadBuilderImplProvider = InitPayloadBuilderFactory.create(advertisingInfoProvider, (javax.inject.Provider) consentStateProvider, userProfileProvider, telemetryIdentityProvider)));
      this.failurePayloadBuilderProvider = DoubleCheck.provider((Provider) (failurePayloadBuilderImplProvider = FailurePayloadBuilderFactory.create(advertisingInfoProvider, userProfileProvider, telemetryIdentityProvider)));
      // configRepositoryProvider is still an unset delegate at this point. Passing the provider along is fine,
      // but calling get() on it before setDelegate below throws.
      this.jsonEncryptorProvider = DoubleCheck.provider((Provider) (jweEncryptorProvider = JweEncryptorFactory.create(telemetryProvider = DoubleCheck.provider((Provider) (telemetryConfigProvider = TelemetryConfigFactory.create(configRepositoryProvider))))));
      // A plain provider: each get() calls HttpClientModule again, and only the DoubleCheck on
      // telemetrySenderProvider keeps a single sender.
      this.httpClient = HttpClientModule.create(appModule2);
      // The same unmemoized IO dispatcher provider goes to the telemetry sender here and to
      // ConfigServiceModule further down.
      this.secondarySource = SecondarySourceFactory.create(sourceModule2);
      this.telemetrySenderProvider = DoubleCheck.provider((Provider) (okHttpTelemetrySenderProvider = OkHttpTelemetrySenderModule.create(httpClient, secondarySource)));
      // Captures the still-unset delegate like the telemetry config above; it resolves the
      // repository only when the endpoint provider is first used.
      this.endpointProvider = DoubleCheck.provider((Provider) (configEndpointProvider = ConfigEndpointProviderModule.create(configRepositoryProvider)));
      // Connectivity is not memoized; the delivery queue, adapter filter and banner factory each
      // ask it separately.
      this.connectivityObserverProvider = ConnectivityModule.create(appModule2);
      // The delivery queue takes boundSource, so its memoized instance holds one scope for the
      // component's lifetime.
      this.telemetryDeliveryQueueProvider = DoubleCheck.provider((Provider) (telemetryDeliveryQueueImplProvider = TelemetryDeliveryQueueModule.create(boundSource, telemetrySenderProvider, endpointProvider, (javax.inject.Provider) consentStateProvider, connectivityObserverProvider)));
      // This step closes the loop behind the delegate. The config service below needs
      // configSchedulerProvider, configSchedulerProvider needs telemetryService, and telemetryService needs configRepositoryProvider.
      this.telemetryService = DoubleCheck.provider((Provider) (telemetryServiceImplProvider = TelemetryServiceModule.create(boundSource, configRepositoryProvider, configFetcherProvider, initPayloadBuilderProvider, failurePayloadBuilderProvider, jsonEncryptorProvider, telemetryDeliveryQueueProvider)));
      // The binding that getConfigScheduler returns; it depends on telemetryService, which is why
      // telemetry must be wired before the config service.
      this.configSchedulerProvider = DoubleCheck.provider((Provider) (configWorkSchedulerProvider = ConfigWorkSchedulerModule.create(contextProvider, telemetryService)));
      // Only the DoubleCheck wrapper installed on the next line memoizes this. Consumers must take
      // configRepositoryProvider, not configServiceImplProvider.
      this.configServiceImplProvider = ConfigServiceModule.create(contextProvider, configFetcherProvider, configPersistenceProvider, variantStoreProvider, configSchedulerProvider, boundSource, secondarySource);
      // A DelegateFactory accepts setDelegate only once. From here on, every provider that
      // captured configRepositoryProvider resolves to one shared ConfigRepository.
      DelegateFactory.setDelegate(configRepositoryProvider, DoubleCheck.provider((Provider) configServiceImplProvider));
      // These four singletons have no dependencies, so their position after setDelegate only
      // matters for readability.
      this.testAdsSettingsProvider = DoubleCheck.provider(TestAdsSettingsModule.create());
      this.persistenceServiceProvider = DoubleCheck.provider(PersistenceServiceModule.create());
      this.userTargetingProvider = DoubleCheck.provider(UserTargetingModule.create());
      this.adRegistryProvider = DoubleCheck.provider(AdRegistryModule.create());
      // Environment info is built once from advertisingInfoProvider and passed to AppService under
      // its interface type.
      this.fixedEnvironmentProvider = DoubleCheck.provider(FixedEnvironmentProviderModule.create(advertisingInfoProvider));
      // Main-immediate dispatcher, left unmemoized; read by the task executor and by
      // adUnitProvider.
      this.quaternarySource = QuaternarySourceFactory.create(sourceModule2);
      this.taskExecutorProvider = DoubleCheck.provider((Provider) (coroutinesTaskExecutorProvider = CoroutinesTaskExecutorModule.create(boundSource, quaternarySource)));
      // Like every binding after setDelegate, this receives the delegate itself rather than the
      // inner DoubleCheck, so it sees the same single ConfigRepository.
      this.lifecyclePayloadBuilder = DoubleCheck.provider((Provider) (lifecyclePayloadBuilderImplProvider = LifecyclePayloadBuilderFactory.create(advertisingInfoProvider, configRepositoryProvider, userProfileProvider, telemetryIdentityProvider)));
      this.telemetryDispatcherProvider = DoubleCheck.provider((Provider) (lifecycleTelemetryDispatcherImplProvider = LifecycleTelemetryDispatcherFactory.create(boundSource, telemetrySenderProvider, endpointProvider, configRepositoryProvider, (javax.inject.Provider) consentStateProvider)));
      // The lifecycle event sink captures the memoized dispatcher and payload builder, so all
      // lifecycle events share one sender path.
      this.lifecycleEventSink = DoubleCheck.provider((Provider) (lifecycleTelemetryServiceImplProvider = LifecycleTelemetryServiceModule.create(boundSource, configRepositoryProvider, lifecyclePayloadBuilder, jsonEncryptorProvider, telemetryDispatcherProvider)));
      this.safeAreaStore = DoubleCheck.provider(SafeAreaStoreModule.create());
      // appService is assigned inline and memoized; adapter modules, filters, ad factories, the
      // strategy, AppScopes and the eager init service all reuse it. Argument order must match
      // AdServiceFactory.create, and the raw casts let Impl-typed providers fill interface-typed
      // slots.
      this.allAdapterFactories = AdapterFactoriesModule.create(appService = DoubleCheck.provider(AdServiceFactory.create(configRepositoryProvider, (javax.inject.Provider) consentStateProvider, testAdsSettingsProvider, persistenceServiceProvider, userTargetingProvider, userProfileProvider, adRegistryProvider, (javax.inject.Provider) fixedEnvironmentProvider, taskExecutorProvider, lifecycleEventSink, (javax.inject.Provider) safeAreaStore)));
      // Zero single-element providers and one collection provider, so the set holds just the
      // elements that allAdapterFactories yields.
      this.adapterFactorySet = SetFactory.<AdapterFactory>builder(0, 1).addCollectionProvider(allAdapterFactories).build();
      // The network, bidding and RTB adapters are each memoized and also go to
      // EagerAdapterInitServiceFactory, so ad selection and eager init share these instances.
      this.networkAdapterProvider = DoubleCheck.provider((Provider) (networkAdAdapterFactory = NetworkAdAdapterModule.create(appService)));
      this.externalBiddingAdapterProvider = DoubleCheck.provider((Provider) (externalBiddingAdapterFactory = ExternalBiddingAdapterModule.create(appService)));
      this.rtbAdapterProvider = DoubleCheck.provider((Provider) (rtbAdAdapterFactory = RtbAdAdapterModule.create(appService)));
      // A plain provider; the adapter filter below asks CoreServices for it on each get().
      this.performanceTrackerProvider = EnvironmentModule.create(appModule2);
      this.filterSourceProvider = DoubleCheck.provider((Provider) (filterSourceImpl = AdapterFilterFactory.create(appService, connectivityObserverProvider, performanceTrackerProvider)));
      // The default adapter provider combines the factory set, the three memoized adapters and the
      // filter; the selector, cache manager and strategy all use this one instance.
      this.adAdapterProvider = DoubleCheck.provider((Provider) (defaultAdAdapterProvider = DefaultAdAdapterModule.create(adapterFactorySet, networkAdapterProvider, externalBiddingAdapterProvider, rtbAdapterProvider, filterSourceProvider, lifecycleEventSink)));
      // These three Factory-typed providers are not memoized; the memoized registry on the next
      // line reads them.
      this.nativeAdFactoryProvider = NativeAdFactoryProvider.provide(nativeAdFactory = NativeAdFactory.create());
      this.bannerAdStorageControllerFactoryProvider = BannerAdFactoryProvider.provide(bannerAdFactory = BannerAdFactory.create(appService, connectivityObserverProvider));
      this.closedAdEventReporterFactoryProvider = MrecAdFactoryProvider.provide(mrecAdFactory = MrecAdFactory.create(appService));
      // controllerRegistryProvider is the single AdFactoryRegistry shared by the selector, processor factory,
      // strategy and every loader below.
      this.controllerRegistryProvider = DoubleCheck.provider(AdSelectorFactoryProvider.create(nativeAdFactoryProvider, bannerAdStorageControllerFactoryProvider, closedAdEventReporterFactoryProvider));
      // ConfigFactory.create returns a shared stateless factory, and DoubleCheck keeps one
      // NotificationSender per component.
      this.notificationSender = DoubleCheck.provider(ConfigFactory.create());
      // Unmemoized; read only by DefaultSelectorProviderFactory, whose memoized result keeps a
      // single selector provider.
      this.adSelectorFactoryProvider = DynamicMediationSelectorFactory.create(controllerRegistryProvider, notificationSender, adAdapterProvider);
      // foregroundStateProvider is assigned inline. Its one ForegroundState is reused by the cache manager,
      // the selector strategy and AppScopes.
      this.stopConditionFactoryProvider = DoubleCheck.provider(AdAdapterCreationParamsFactory.create(foregroundStateProvider = DoubleCheck.provider(ForegroundStateFactory.create())));
      // Unmemoized factory built on the shared registry; passed into the selector provider below.
      this.adProcessorFactory = AdProcessorFactoryModule.create(controllerRegistryProvider);
      this.selectorProvider = DoubleCheck.provider((Provider) (defaultSelectorProvider = DefaultSelectorProviderFactory.create(adSelectorFactoryProvider, stopConditionFactoryProvider, adProcessorFactory)));
      // priceStoreProvider is assigned inline and memoized; the yield optimizer factory is its
      // only consumer here.
      this.yieldOptimizerFactoryProvider = DoubleCheck.provider(YieldOptimizerFactoryModule.create(priceStoreProvider = DoubleCheck.provider(PriceStoreModule.create(contextProvider))));
      // The cache manager shares the task executor, foreground state and lifecycle sink with the
      // rest of the graph.
      this.adCacheManagerProvider = DoubleCheck.provider(AdCacheManagerModule.create(adAdapterProvider, yieldOptimizerFactoryProvider, taskExecutorProvider, foregroundStateProvider, lifecycleEventSink));
      // The only place initializeCore reads controllerModule; the strategy takes almost every
      // ad-side singleton built above.
      this.adTypeControllerFactoryProvider = DoubleCheck.provider(SelectorStrategyFactory.create(controllerModule, adAdapterProvider, selectorProvider, controllerRegistryProvider, taskExecutorProvider, appService, foregroundStateProvider, adCacheManagerProvider));
      // Each of these loaders and processors is a memoized binding built from the same
      // controllerRegistryProvider.
      this.bannerLoader = DoubleCheck.provider(AdSectorRegistry.create(controllerRegistryProvider));
      this.adUnitResultProcessorProvider = DoubleCheck.provider(MessageBuilder.create(controllerRegistryProvider));
      // Like the native, banner and MREC factories, the state controller factory is adapted into
      // an unmemoized provider.
      this.displayStateControllerFactoryProvider = DisplayStateFactoryModule.provide(stateControllerFactory = StateControllerFactory.create());
      this.nativeLoader = DoubleCheck.provider(NativeLoaderFactory.create(controllerRegistryProvider));
      this.shownTimeProcessorProvider = DoubleCheck.provider(ShownTimeProcessor.create(controllerRegistryProvider));
      // The banner container factory captures appService; the MREC container factory below takes
      // no dependencies.
      this.bannerAdContainerChoreographerFactoryProvider = BannerAdContainerFactoryProvider.provide(bannerAdContainerFactory = BannerAdContainerFactory.create(appService));
      this.mrecAdContainerChoreographerFactoryProvider = MrecAdContainerFactoryProvider.provide(mrecAdContainerFactory = MrecAdContainerFactory.create());
    }

    /**
     * Only three fields are set here, and each reads providers created in initializeCore, which
     * must have run first.
     */
    private void initializeExtras(ControllerModule controllerModule, DispatcherModule sourceModule2,
        CoreServices appModule2, Context context, O7AdsNavidad sdkArg) {
      // AppScopes gathers the display-side providers and the shared foreground state into one
      // memoized ad controller provider.
      this.adControllerProvider = DoubleCheck.provider(AppScopes.create(bannerLoader, adUnitResultProcessorProvider, controllerRegistryProvider, taskExecutorProvider, appService, displayStateControllerFactoryProvider, nativeLoader, shownTimeProcessorProvider, bannerAdContainerChoreographerFactoryProvider, mrecAdContainerChoreographerFactoryProvider, foregroundStateProvider));
      // The ad unit provider is the first thing injectMembers resolves, so its get() triggers
      // construction of most of the ad graph.
      this.adUnitProvider = DoubleCheck.provider(AdUnitProviderFactory.create(adTypeControllerFactoryProvider, adControllerProvider, contextProvider, boundSource, quaternarySource, lifecycleEventSink));
      // Receives the same adapter set and memoized adapters as the default adapter provider.
      this.eagerAdapterInitServiceProvider = DoubleCheck.provider(EagerAdapterInitServiceFactory.create(contextProvider, appService, adapterFactorySet, networkAdapterProvider, externalBiddingAdapterProvider, rtbAdapterProvider));
    }

    @Override
    public ConfigScheduler getConfigScheduler() {
      // configSchedulerProvider is memoized, so every call returns the same scheduler. The first call
      // resolves telemetryService and the providers it depends on.
      return configSchedulerProvider.get();
    }

    /**
     * The SDK object returned by injectMembers is discarded; inject only fills the instance passed
     * in.
     */
    @Override
    public void inject(O7AdsNavidad sdk) {
      injectMembers(sdk);
    }

    /**
     * Not stored or memoized by the component; each call runs SafeAreaModule.create on the kept
     * module again.
     */
    @Override
    public SuspendProvider getConsentStore() {
      return SafeAreaModule.create(appModule);
    }

    @Override
    public ConfigRepository getConfigRepository() {
      // Returns the shared repository; the first call builds ConfigServiceImpl, and through the
      // scheduler it also resolves the telemetry service.
      return configRepositoryProvider.get();
    }

    @Override
    public Context getApplicationContext() {
      return appContext;
    }

    /**
     * Injecting twice sets the same singletons again, except the advertising info and tertiary
     * dispatcher, which are requested from their modules on every call.
     */
    private O7AdsNavidad injectMembers(O7AdsNavidad instance) {
      // Resolved first, so any failure while building the ad graph surfaces before the remaining
      // members are set.
      AppServiceInjector.injectAdUnitProvider(instance, adUnitProvider.get());
      AppServiceInjector.injectContext(instance, appContext);
      AppServiceInjector.injectAppService(instance, appService.get());
      AppServiceInjector.injectTaskExecutor(instance, taskExecutorProvider.get());
      AppServiceInjector.injectConfigRepository(instance, configRepositoryProvider.get());
      AppServiceInjector.injectPersistenceService(instance, persistenceServiceProvider.get());
      // Calls the module directly instead of the stored advertisingInfoProvider, giving a separate
      // request on every injection.
      AppServiceInjector.injectAdvertisingInfo(instance, AdvertisingModule.provideAdvertisingInfo(appModule));
      AppServiceInjector.injectAdRegistry(instance, adRegistryProvider.get());
      AppServiceInjector.injectUserTargeting(instance, userTargetingProvider.get());
      AppServiceInjector.injectTelemetryService(instance, telemetryService.get());
      AppServiceInjector.injectEagerAdapterInitService(instance, eagerAdapterInitServiceProvider.get());
      // Calls the static provide method directly; the component holds no provider for the tertiary
      // dispatcher.
      AppServiceInjector.injectTertiaryDispatcher(instance, TertiarySourceFactory.provideTertiarySource(sourceModule));
      return instance;
    }
  }
}
