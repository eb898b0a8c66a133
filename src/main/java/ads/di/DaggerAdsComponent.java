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
 * Entry point for building the ads object graph.
 */
public final class DaggerAdsComponent {
  public static AdsComponent.SdkFactory newBuilder() {
    return new ComponentBuilder();
  }

  private static final class ComponentBuilder implements AdsComponent.SdkFactory {
    @Override
    public AdsComponent create(Context context, O7AdsNavidad sdk) {
      // A null context or sdk fails here with NullPointerException, before any provider is wired.
      Preconditions.checkNotNull(context);
      Preconditions.checkNotNull(sdk);
      // Every component gets freshly created modules and its own DoubleCheck wrappers. Two
      // components built by separate calls therefore never share scoped instances.
      return new AdsComponentImpl(new ControllerModule(), new DispatcherModule(), new CoreServices(), context, sdk);
    }
  }

  /**
   * Holds one provider per binding. Providers wrapped in DoubleCheck yield a single instance per
   * component; the others produce a value on every get().
   */
  private static final class AdsComponentImpl implements AdsComponent {
    private final Context appContext;

    private final CoreServices appModule;

    private final DispatcherModule sourceModule;

    private final AdsComponentImpl initialize = this;

    private AdsComponentImpl(ControllerModule controllerModule, DispatcherModule sourceModule,
        CoreServices appModule, Context context, O7AdsNavidad sdkArg) {
      this.appContext = context;
      this.appModule = appModule;
      this.sourceModule = sourceModule;
      // initializeExtras reads fields that initializeCore assigns, so the two calls must stay in
      // this order. Swapping them would hand null providers to the ad unit and eager-init
      // factories.
      initializeCore(controllerModule, sourceModule, appModule, context, sdkArg);
      initializeExtras(controllerModule, sourceModule, appModule, context, sdkArg);
    }

    private Provider<Context> contextProvider;

    private Provider<ExternalNetworkingService> configFactory2;

    private Provider<NetworkingServiceImpl> authProvider;

    private Provider<NetworkingService> authStore;

    private Provider<AdvertisingInfoProvider> timeProvider;

    private Provider<BaseUrlCursor> logFactory2;

    private Provider<ConfigFetcherImpl> bannerFactory2;

    private Provider<ConfigFetcher> bannerStore;

    private Provider<FileConfigPersistence> prefsFactory2;

    private Provider<ConfigPersistence> prefsStore;

    private Provider<SharedPreferences> sharedPrefs;

    private Provider<PrefsVariantStore> storageFactory2;

    private Provider<VariantStore> storageStore;

    private Provider<CoroutineDispatcher> defaultSource;

    private Provider<CoroutineScope> boundSource;

    private Provider<ConfigRepository> adService;

    private Provider<ConsentStateImpl> adSessionProvider;

    private Provider<UserProfile> timerFactory;

    private Provider<SharedPrefsIdentity> prefsPersistentStoreProvider;

    private Provider<TelemetryIdentity> mediatorProvider;

    private Provider<InitPayloadBuilderImpl> biddingFactory2;

    private Provider<InitPayloadBuilder> bidRequestFactory;

    private Provider<FailurePayloadBuilderImpl> bidRequestProvider2;

    private Provider<FailurePayloadBuilder> bidConfigProvider;

    private Provider<TelemetryConfigProvider> loaderFactory2;

    private Provider<TelemetryProvider> loaderProvider;

    private Provider<JweEncryptor> cacheFactory2;

    private Provider<JsonEncryptor> cacheStore;

    private Provider<OkHttpClient> httpClient;

    private Provider<CoroutineDispatcher> secondarySource;

    private Provider<OkHttpTelemetrySender> adRequestFactory2;

    private Provider<TelemetrySender> adRequestStore;

    private Provider<ConfigEndpointProvider> trackerFactory2;

    private Provider<EndpointProvider> networkStore;

    private Provider<ConnectivityObserver> trackerFactory4;

    private Provider<TelemetryDeliveryQueueImpl> placementFactory2;

    private Provider<TelemetryDeliveryQueue> placementStore;

    private Provider<TelemetryServiceImpl> reportFactory2;

    private Provider<TelemetryService> telemetryService;

    private Provider<ConfigWorkScheduler> trackerFactory6;

    private Provider<ConfigScheduler> trackerStore;

    private Provider<ConfigServiceImpl> adServiceFactory2;

    private Provider<TestAdsSettings> eventProvider;

    private Provider<PersistenceService> clockProvider2;

    private Provider<UserTargeting> idProvider;

    private Provider<AdRegistry> appInfoProvider2;

    private Provider<FixedEnvironmentProvider> deviceInfoProvider2;

    private Provider<CoroutineDispatcher> contextSource;

    private Provider<CoroutinesTaskExecutor> settingsFactory2;

    private Provider<TaskExecutor> sessionFactory;

    private Provider<LifecyclePayloadBuilderImpl> consentFactory2;

    private Provider<LifecyclePayloadBuilder> lifecyclePayloadBuilder;

    private Provider<LifecycleTelemetryDispatcherImpl> sessionFactory3;

    private Provider<TelemetryDispatcher> sessionStore;

    private Provider<LifecycleTelemetryServiceImpl> lifecycleTelemetryService2;

    private Provider<LifecycleEventSink> lifecycleEventSink;

    private Provider<SafeAreaStoreImpl> safeAreaStore;

    private Provider<AppService> appService;

    private Provider<Set<AdapterFactory>> allAdapterFactories;

    private Provider<Set<AdapterFactory>> adapterFactorySet;

    private Provider<NetworkAdapterFactory> networkAdAdapterFactory;

    private Provider<AdapterFactory> networkAdapterProvider;

    private Provider<ExternalBiddingAdAdapterFactory> externalBiddingAdapterFactory;

    private Provider<AdapterFactory> externalBiddingAdapterProvider;

    private Provider<RtbAdAdapterFactory> rtbAdAdapterFactory;

    private Provider<AdapterFactory> rtbAdapterProvider;

    private Provider<PerformanceTracker> appEnvironmentProvider;

    private Provider<DefaultFilterSource> filterSourceImpl;

    private Provider<AdapterFilterSource> filterSourceProvider;

    private Provider<DefaultAdAdapterProvider> defaultAdAdapterProvider;

    private Provider<AdAdapterProvider> adAdapterProvider;

    private NativeAdFactory nativeAdFactory;

    private Provider<AdStorageControllerImpl.Factory> nativeAdFactoryProvider;

    private BannerAdFactory impressionFactory;

    private Provider<BannerAdStorageController.Factory> impressionProvider;

    private MrecAdFactory fillFactory;

    private Provider<ClosedAdEventReporter.Factory> fillProvider;

    private Provider<ControllerRegistry> pipelineStore;

    private Provider<NotificationSender> notificationSender;

    private Provider<AdSelectorFactory> dynamicMediationSelector;

    private Provider<ForegroundState> commonFactory;

    private Provider<StopConditionFactory> timerProvider;

    private Provider<AdProcessorFactory> adProcessorFactory;

    private Provider<DefaultSelectorProvider> schedulerFactory;

    private Provider<SelectorProvider> schedulerProvider2;

    private Provider<PriceStore> cryptoProvider;

    private Provider<YieldOptimizerFactory> cryptoFactory;

    private Provider<AdCacheManager> cryptoStore2;

    private Provider<AdTypeControllerFactory> sdkFactory2;

    private Provider<AdDisplayRegistry> bannerLoader;

    private Provider<AdUnitResultProcessor> interstitialLoader;

    private StateControllerFactory rewardedTrigger;

    private Provider<DisplayStateController.Factory> rewardedProvider;

    private Provider<AdDisplayRegistry> nativeLoader;

    private Provider<ads.banner.ShownTimeProcessor> videoProvider;

    private BannerAdContainerFactory bannerView;

    private Provider<BannerAdContainerChoreographerImpl.BannerAdContainerChoreographerFactory> bannerViewProvider;

    private MrecAdContainerFactory mrecView;

    private Provider<MrecAdContainerChoreographer.MrecAdContainerChoreographerFactory> mrecViewProvider;

    private Provider<AdControllerProvider> auctionFactory;

    private Provider<AdUnitProvider> auctionProvider;

    private Provider<EagerAdapterInitService> reporterFactory2;

    /**
     * The raw casts expose a memoized implementation provider under its interface type, or as the
     * javax.inject.Provider that a factory expects. Each field must be assigned before a later
     * line passes it on; otherwise the factory captures null.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void initializeCore(ControllerModule controllerModule, DispatcherModule sourceModule2,
        CoreServices appModule2, Context context, O7AdsNavidad sdkArg) {
      // Every consumer of contextProvider receives this exact context object.
      this.contextProvider = InstanceFactory.create(context);
      // Assigning inside the argument expression keeps the raw factory in its own field. Consumers
      // receive only the memoized wrapper.
      this.authStore = DoubleCheck.provider((Provider) (authProvider = NetworkingServiceFactory.create(configFactory2 = ExternalNetworkingModule.create(appModule2))));
      this.timeProvider = AdvertisingModule.create(appModule2);
      this.logFactory2 = BaseUrlModule.create(appModule2);
      this.bannerStore = DoubleCheck.provider((Provider) (bannerFactory2 = ConfigFetcherFactory.create(authStore, timeProvider, logFactory2)));
      this.prefsStore = DoubleCheck.provider((Provider) (prefsFactory2 = ConfigPersistenceModule.create(contextProvider, timeProvider)));
      this.storageStore = DoubleCheck.provider((Provider) (storageFactory2 = PrefsVariantStoreModule.create(sharedPrefs = SharedPreferencesModule.create(appModule2))));
      // defaultSource is memoized, so every scope built through boundSource runs on one shared
      // dispatcher. boundSource itself is not memoized, so createScope runs on each get().
      this.boundSource = BoundSourceFactory.create(sourceModule2, defaultSource = DoubleCheck.provider(SourceFactory.create(sourceModule2)));
      // The config repository is needed by its own dependencies, so it is bound through a delegate.
      this.adService = new DelegateFactory<>();
      this.adSessionProvider = DoubleCheck.provider(ConsentStateImplFactory.create());
      this.timerFactory = DoubleCheck.provider(UserProfileModule.create());
      this.mediatorProvider = DoubleCheck.provider((Provider) (prefsPersistentStoreProvider = PrefsPersistentStoreFactory.create(sharedPrefs)));
      this.bidRequestFactory = DoubleCheck.provider((Provider) (biddingFactory2 = InitPayloadBuilderFactory.create(timeProvider, (javax.inject.Provider) adSessionProvider, timerFactory, mediatorProvider)));
      this.bidConfigProvider = DoubleCheck.provider((Provider) (bidRequestProvider2 = FailurePayloadBuilderFactory.create(timeProvider, timerFactory, mediatorProvider)));
      // adService is still an unset delegate at this point. Passing the provider along is fine,
      // but calling get() on it before setDelegate below throws.
      this.cacheStore = DoubleCheck.provider((Provider) (cacheFactory2 = JweEncryptorFactory.create(loaderProvider = DoubleCheck.provider((Provider) (loaderFactory2 = TelemetryConfigFactory.create(adService))))));
      this.httpClient = HttpClientModule.create(appModule2);
      this.secondarySource = SecondarySourceFactory.create(sourceModule2);
      this.adRequestStore = DoubleCheck.provider((Provider) (adRequestFactory2 = OkHttpTelemetrySenderModule.create(httpClient, secondarySource)));
      this.networkStore = DoubleCheck.provider((Provider) (trackerFactory2 = ConfigEndpointProviderModule.create(adService)));
      this.trackerFactory4 = ConnectivityModule.create(appModule2);
      // The same memoized ConsentStateImpl goes to the init payload builder, this queue, the
      // lifecycle dispatcher and AppService.
      this.placementStore = DoubleCheck.provider((Provider) (placementFactory2 = TelemetryDeliveryQueueModule.create(boundSource, adRequestStore, networkStore, (javax.inject.Provider) adSessionProvider, trackerFactory4)));
      // This step closes the loop behind the delegate. The config service below needs
      // trackerStore, trackerStore needs telemetryService, and telemetryService needs adService.
      this.telemetryService = DoubleCheck.provider((Provider) (reportFactory2 = TelemetryServiceModule.create(boundSource, adService, bannerStore, bidRequestFactory, bidConfigProvider, cacheStore, placementStore)));
      this.trackerStore = DoubleCheck.provider((Provider) (trackerFactory6 = ConfigWorkSchedulerModule.create(contextProvider, telemetryService)));
      // Only the DoubleCheck wrapper installed on the next line memoizes this. Consumers must take
      // adService, not adServiceFactory2.
      this.adServiceFactory2 = ConfigServiceModule.create(contextProvider, bannerStore, prefsStore, storageStore, trackerStore, boundSource, secondarySource);
      // A DelegateFactory accepts setDelegate only once. From here on, every provider that
      // captured adService resolves to one shared ConfigRepository.
      DelegateFactory.setDelegate(adService, DoubleCheck.provider((Provider) adServiceFactory2));
      this.eventProvider = DoubleCheck.provider(TestAdsSettingsModule.create());
      this.clockProvider2 = DoubleCheck.provider(PersistenceServiceModule.create());
      this.idProvider = DoubleCheck.provider(UserTargetingModule.create());
      this.appInfoProvider2 = DoubleCheck.provider(AdRegistryModule.create());
      this.deviceInfoProvider2 = DoubleCheck.provider(FixedEnvironmentProviderModule.create(timeProvider));
      this.contextSource = QuaternarySourceFactory.create(sourceModule2);
      this.sessionFactory = DoubleCheck.provider((Provider) (settingsFactory2 = CoroutinesTaskExecutorModule.create(boundSource, contextSource)));
      this.lifecyclePayloadBuilder = DoubleCheck.provider((Provider) (consentFactory2 = LifecyclePayloadBuilderFactory.create(timeProvider, adService, timerFactory, mediatorProvider)));
      this.sessionStore = DoubleCheck.provider((Provider) (sessionFactory3 = LifecycleTelemetryDispatcherFactory.create(boundSource, adRequestStore, networkStore, adService, (javax.inject.Provider) adSessionProvider)));
      this.lifecycleEventSink = DoubleCheck.provider((Provider) (lifecycleTelemetryService2 = LifecycleTelemetryServiceModule.create(boundSource, adService, lifecyclePayloadBuilder, cacheStore, sessionStore)));
      this.safeAreaStore = DoubleCheck.provider(SafeAreaStoreModule.create());
      // appService is assigned inline and memoized. The adapter-factory set, the three adapter
      // modules, the filter, the ad and container factories and eager init all share this one
      // AppService.
      this.allAdapterFactories = AdapterFactoriesModule.create(appService = DoubleCheck.provider(AdServiceFactory.create(adService, (javax.inject.Provider) adSessionProvider, eventProvider, clockProvider2, idProvider, timerFactory, appInfoProvider2, (javax.inject.Provider) deviceInfoProvider2, sessionFactory, lifecycleEventSink, (javax.inject.Provider) safeAreaStore)));
      // builder(0, 1) means no single-element contributions and one collection contribution. The
      // set is not memoized, so each get() collects again from allAdapterFactories.
      this.adapterFactorySet = SetFactory.<AdapterFactory>builder(0, 1).addCollectionProvider(allAdapterFactories).build();
      this.networkAdapterProvider = DoubleCheck.provider((Provider) (networkAdAdapterFactory = NetworkAdAdapterModule.create(appService)));
      this.externalBiddingAdapterProvider = DoubleCheck.provider((Provider) (externalBiddingAdapterFactory = ExternalBiddingAdapterModule.create(appService)));
      this.rtbAdapterProvider = DoubleCheck.provider((Provider) (rtbAdAdapterFactory = RtbAdAdapterModule.create(appService)));
      this.appEnvironmentProvider = EnvironmentModule.create(appModule2);
      this.filterSourceProvider = DoubleCheck.provider((Provider) (filterSourceImpl = AdapterFilterFactory.create(appService, trackerFactory4, appEnvironmentProvider)));
      // The set and the three individual adapter factories passed here are the same instances
      // handed to EagerAdapterInitService in initializeExtras.
      this.adAdapterProvider = DoubleCheck.provider((Provider) (defaultAdAdapterProvider = DefaultAdAdapterModule.create(adapterFactorySet, networkAdapterProvider, externalBiddingAdapterProvider, rtbAdapterProvider, filterSourceProvider, lifecycleEventSink)));
      this.nativeAdFactoryProvider = NativeAdFactoryProvider.provide(nativeAdFactory = NativeAdFactory.create());
      this.impressionProvider = BannerAdFactoryProvider.provide(impressionFactory = BannerAdFactory.create(appService, trackerFactory4));
      this.fillProvider = MrecAdFactoryProvider.provide(fillFactory = MrecAdFactory.create(appService));
      // pipelineStore is the single AdFactoryRegistry shared by the selector, processor factory,
      // strategy and every loader below.
      this.pipelineStore = DoubleCheck.provider(AdSelectorFactoryProvider.create(nativeAdFactoryProvider, impressionProvider, fillProvider));
      this.notificationSender = DoubleCheck.provider(ConfigFactory.create());
      this.dynamicMediationSelector = DynamicMediationSelectorFactory.create(pipelineStore, notificationSender, adAdapterProvider);
      // commonFactory is assigned inline. Its one ForegroundState is reused by the cache manager,
      // the selector strategy and AppScopes.
      this.timerProvider = DoubleCheck.provider(AdAdapterCreationParamsFactory.create(commonFactory = DoubleCheck.provider(ForegroundStateFactory.create())));
      this.adProcessorFactory = AdProcessorFactoryModule.create(pipelineStore);
      this.schedulerProvider2 = DoubleCheck.provider((Provider) (schedulerFactory = DefaultSelectorProviderFactory.create(dynamicMediationSelector, timerProvider, adProcessorFactory)));
      this.cryptoFactory = DoubleCheck.provider(YieldOptimizerFactoryModule.create(cryptoProvider = DoubleCheck.provider(PriceStoreModule.create(contextProvider))));
      this.cryptoStore2 = DoubleCheck.provider(AdCacheManagerModule.create(adAdapterProvider, cryptoFactory, sessionFactory, commonFactory, lifecycleEventSink));
      // controllerModule is used only here and goes straight to SelectorStrategyFactory.
      this.sdkFactory2 = DoubleCheck.provider(SelectorStrategyFactory.create(controllerModule, adAdapterProvider, schedulerProvider2, pipelineStore, sessionFactory, appService, commonFactory, cryptoStore2));
      this.bannerLoader = DoubleCheck.provider(AdSectorRegistry.create(pipelineStore));
      this.interstitialLoader = DoubleCheck.provider(MessageBuilder.create(pipelineStore));
      this.rewardedProvider = DisplayStateFactoryModule.provide(rewardedTrigger = StateControllerFactory.create());
      this.nativeLoader = DoubleCheck.provider(NativeLoaderFactory.create(pipelineStore));
      this.videoProvider = DoubleCheck.provider(ShownTimeProcessor.create(pipelineStore));
      this.bannerViewProvider = BannerAdContainerFactoryProvider.provide(bannerView = BannerAdContainerFactory.create(appService));
      this.mrecViewProvider = MrecAdContainerFactoryProvider.provide(mrecView = MrecAdContainerFactory.create());
    }

    /**
     * Every field read here is assigned in initializeCore, so this must run after it.
     */
    private void initializeExtras(ControllerModule controllerModule, DispatcherModule sourceModule2,
        CoreServices appModule2, Context context, O7AdsNavidad sdkArg) {
      // Gathers the loaders and the display-state and container factories into one memoized
      // AdControllerProvider.
      this.auctionFactory = DoubleCheck.provider(AppScopes.create(bannerLoader, interstitialLoader, pipelineStore, sessionFactory, appService, rewardedProvider, nativeLoader, videoProvider, bannerViewProvider, mrecViewProvider, commonFactory));
      this.auctionProvider = DoubleCheck.provider(AdUnitProviderFactory.create(sdkFactory2, auctionFactory, contextProvider, boundSource, contextSource, lifecycleEventSink));
      this.reporterFactory2 = DoubleCheck.provider(EagerAdapterInitServiceFactory.create(contextProvider, appService, adapterFactorySet, networkAdapterProvider, externalBiddingAdapterProvider, rtbAdapterProvider));
    }

    @Override
    public ConfigScheduler getConfigScheduler() {
      // trackerStore is memoized, so every call returns the same scheduler. The first call
      // resolves telemetryService and the providers it depends on.
      return trackerStore.get();
    }

    @Override
    public void inject(O7AdsNavidad sdk) {
      injectMembers(sdk);
    }

    @Override
    public SuspendProvider getConsentStore() {
      // Nothing is memoized here. Each call goes back to SafeAreaModule.create with the
      // component's app module.
      return SafeAreaModule.create(appModule);
    }

    @Override
    public ConfigRepository getConfigRepository() {
      // This works only because the constructor has already set the delegate. Every call returns
      // the same repository.
      return adService.get();
    }

    @Override
    public Context getApplicationContext() {
      // Returns the context given to create(), unchanged.
      return appContext;
    }

    /**
     * Memoized bindings return the same objects on repeated injection. Advertising info and the
     * dispatcher from TertiarySourceFactory bypass any provider, so they are recomputed on every
     * call.
     */
    private O7AdsNavidad injectMembers(O7AdsNavidad instance) {
      AppServiceInjector.injectAdUnitProvider(instance, auctionProvider.get());
      AppServiceInjector.injectContext(instance, appContext);
      AppServiceInjector.injectAppService(instance, appService.get());
      AppServiceInjector.injectTaskExecutor(instance, sessionFactory.get());
      AppServiceInjector.injectConfigRepository(instance, adService.get());
      AppServiceInjector.injectPersistenceService(instance, clockProvider2.get());
      AppServiceInjector.injectAdvertisingInfo(instance, AdvertisingModule.provideAdvertisingInfo(appModule));
      AppServiceInjector.injectAdRegistry(instance, appInfoProvider2.get());
      AppServiceInjector.injectUserTargeting(instance, idProvider.get());
      AppServiceInjector.injectTelemetryService(instance, telemetryService.get());
      AppServiceInjector.injectEagerAdapterInitService(instance, reporterFactory2.get());
      AppServiceInjector.injectTertiaryDispatcher(instance, TertiarySourceFactory.provideTertiarySource(sourceModule));
      return instance;
    }
  }
}
