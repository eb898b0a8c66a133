/*
 * Builds the ad SDK's object graph. A static entry point returns a factory, and each create call
 * builds a component whose constructor assigns its provider fields in two passes, initialize1 then
 * initialize2. Each provider is built from the providers of what it needs; for example, the ad
 * cache manager gets the coroutine scope, bid client, listener set, adapter settings and
 * connectivity observer providers. The config service sits in a dependency cycle, so consumers
 * first receive a placeholder provider that is bound to the real factory partway through the first
 * pass. After construction, inject pushes services into the app instance, and the getters each
 * read one provider or module.
 */
package injection;

import ads.adapter.AdAdapterFactory;
import adapter.AdAdapterLocator;
import adapter.AdAdapterLocatorImpl;
import adapter.AdAdapterLocatorImplFactory;

import android.content.Context;
import android.content.SharedPreferences;

import app.service2.AppService;
import appservice.AppServiceInjector;

import app.async.SuspendProvider;

import bidclient.BidClient;
import bidclient.HttpBidClient;
import bidclient.HttpBidClientFactory;

import bidding.BidManager;
import bidding.BidManagerImpl;
import bidding.BidManagerImplFactory;
import bidding.BidTokenSource;
import bidding.BidTokenSourceImpl;
import bidding.BidTokenSourceImplFactory;

import cache.AdCache;
import cache.AdCacheImpl;
import cache.AdCacheImplFactory;
import cache.AdCacheManager;
import cache.AdCacheManagerImpl;
import cache.AdCacheManagerImplFactory;

import com.elvelin.inventory.navidad.O7AdsNavidad;
import com.elvelin.inventory.navidad.adapters.bidding.ExternalBiddingAdAdapterFactory;
import app.ads.BannerAdUnit;
import com.elvelin.inventory.navidad.ads.banners.ui.BannerAdUnitCreator;
import com.elvelin.inventory.navidad.ads.banners.ui.BannerAdUnitFactoryImpl;
import com.elvelin.inventory.navidad.ads.mrec.ui.MrecAdUnit;
import com.elvelin.inventory.navidad.ads.mrec.ui.MrecAdUnitCreator;
import com.elvelin.inventory.navidad.ads.mrec.ui.MrecAdUnitFactoryImpl;
import com.elvelin.inventory.navidad.core.common.CoroutineTaskExecutor;
import com.elvelin.inventory.navidad.core.common.CoroutineTaskExecutorFactory;
import com.elvelin.inventory.navidad.core.common.TaskExecutor;
import com.elvelin.inventory.navidad.core.common.TimeSource;
import com.elvelin.inventory.navidad.core.common.TimeSourceFactory;

import app.config.ConfigService;
import config.ConfigServiceFactory;
import app.config.ConfigServiceImpl;

import app.config.work.ConfigScheduler;
import app.config.work.ConfigWorkScheduler;
import configwork.ConfigWorkSchedulerFactory;

import connectivity.ConnectivityObserver;

import controllers.AdTypeController;
import controllers.AdTypeStateController;

import device.DeviceInfo;
import device.DeviceInfoFactory;

import discovery.ServiceDiscovery;

import app.ads.display.AdDisplayRegistry;

import external.ExternalBiddingModule;

import config.ConfigFetcher;
import fetch.ConfigFetcherFactory;
import config.ConfigFetcherImpl;

import interstitial.InterstitialAdUnit;
import interstitial.InterstitialAdUnitCreator;
import interstitial.InterstitialAdUnitFactoryImpl;

import java.util.Set;

import limits.RequestLimits;
import limits.RequestLimitsFactory;

import listeners.ListenerCollection;
import listeners.ListenerCollectionFactory;
import listeners.ListenerNotifier;
import listeners.ListenerRegistry;
import listeners.ListenerRegistryFactory;
import listeners.ListenerSet;

import loading.AdAvailabilityChecker;
import loading.AdAvailabilityCheckerFactory;
import loading.AdLoader;
import loading.AdLoaderImpl;
import loading.AdLoaderImplFactory;
import loading.FullscreenAdLoader;
import loading.FullscreenAdLoaderFactory;
import loading.LoadScheduler;

import manager.AdLoadManager;
import manager.AdViewManager;
import manager.AdViewManagerFactory;
import manager.FullscreenAdManager;
import manager.InlineAdManager;

import mediation.MediationAdAdapterFactory;
import mediation.MediationAdAdapterFactoryModule;

import nativead.NativeAdUnit;
import nativead.NativeAdUnitCreator;
import nativead.NativeAdUnitFactoryImpl;

import networking.ExternalNetworkingService;

import ob.m0_2;
import ob.q0_2;

import okhttp3.OkHttpClient;

import policy.RequestBuilder;
import policy.RequestBuilderFactory;
import policy.RequestPolicy;

import preload.PreloadConditions;
import preload.PreloadConditionsFactory;
import preload.PreloadController;
import preload.PreloadControllerFactory;

import ads.pricing.PriceStorage;
import ads.pricing.SharedPreferencesPriceStorage;
import pricing.SharedPreferencesPriceStorageFactory;

import registry.AdAdapterRegistry;
import registry.AdAdapterRegistryImpl;
import registry.AdAdapterRegistryImplFactory;

import requests.AdCallFactory;
import requests.AdRequestProcessor;
import requests.AdRequestProcessorFactory;

import app.ads.display.AdUnitResultProcessor;

import rewarded.RewardedAdUnit;
import rewarded.RewardedAdUnitCreator;
import rewarded.RewardedAdUnitFactoryImpl;

import rewardedinterstitial.RewardedInterstitialAdUnit;
import rewardedinterstitial.RewardedInterstitialAdUnitCreator;
import rewardedinterstitial.RewardedInterstitialAdUnitFactoryImpl;

import app.rtb.RtbAdAdapterFactory;
import rtb.RtbAdAdapterFactoryModule;

import app.service.AdProviderService;
import service.AdProviderServiceModule;
import service.AdViewContainer;
import service.AdViewContainerModule;
import service.AdViewProvider;
import service.AdViewProviderImpl;
import service.AdViewProviderModule;
import app.service.LegislationService;
import service.LegislationServiceModule;
import app.service.PersistenceService;
import service.PersistenceServiceModule;

import settings.AdapterSettings;
import settings.AdapterSettingsFactory;

import signals.PublisherProvidedSignals;

import storage.StorageProvider;

import app.config2.ConfigStore;
import store.ConfigStoreFactory;
import app.config2.FileConfigStore;
import app.config2.SharedPrefsVariantStore;
import app.config2.VariantStore;
import store.VariantStoreFactory;

import adsettings.TestAdsFlags;
import testing.TestAdsFlagsFactory;

import tracking.LoadTracker;
import tracking.LoadTrackerImpl;
import tracking.LoadTrackerImplFactory;
import tracking.ShowTracker;
import tracking.ShowTrackerImpl;
import tracking.ShowTrackerImplFactory;

/**
 * Assembles the Navidad SDK dependency graph.
 * <p>
 * {@link #createComponentFactory()} returns an {@link AppComponent.AppComponentFactory},
 * whose components wire all of their providers when they are constructed.
 */
public final class NavidadInjector {

  /** Returns a new {@link AppComponent.AppComponentFactory}. */
  public static AppComponent.AppComponentFactory createComponentFactory() {
    // ComponentFactory has no fields, so each call returns an independent, stateless factory.
    return new ComponentFactory();
  }

  /**
   * Each create call builds a separate component with fresh SingleArgLambda, ServiceModule and
   * AppModule instances, so two components never share provider fields, even when built from the
   * same context.
   */
  private static final class ComponentFactory implements AppComponent.AppComponentFactory {
    @Override
    public AppComponent create(Context applicationContext, O7AdsNavidad app) {
      i9.f.a(applicationContext);
      i9.f.a(app);
      // The two modules are kept in component fields for later use by injectNavidad and
      // getPrivacyManager, while SingleArgLambda is only read once, by AdLoadManagerFactory during
      // initialize1.
      return new NavidadComponent(
          new SingleArgLambda(),
          new ServiceModule(),
          new AppModule(),
          applicationContext,
          app);
    }
  }

  /**
   * Owns every provider for one app instance; the provider fields are read after construction only
   * by injectNavidad, getAdNetworkManager and getAdManager.
   */
  private static final class NavidadComponent implements AppComponent {
    /**
     * Declaration order of these fields carries no meaning; what matters is the order in which
     * initialize1 and initialize2 assign them, because a provider built from a field that is still
     * null captures that null.
     */
    private i9.g<LoadTracker> loadTrackerProvider;
    private i9.g<RewardedAdUnit.Factory> rewardedAdUnitFactoryProvider;
    private i9.g<ShowTrackerImpl> showTrackerImplProvider;
    /**
     * Creators are held as plain objects rather than behind a provider; each one is passed
     * straight into its factory implementation's create call and not read again.
     */
    private RewardedInterstitialAdUnitCreator rewardedInterstitialAdUnitCreator;
    private i9.g<ShowTracker> showTrackerProvider;
    private i9.g<RewardedInterstitialAdUnit.Factory> rewardedInterstitialAdUnitFactoryProvider;
    private i9.g<ListenerRegistry> listenerRegistryProvider;
    private i9.g<FullscreenAdManager> fullscreenAdManagerProvider;
    private i9.g<ListenerNotifier> listenerNotifierProvider;
    private i9.g<AdDisplayRegistry> adDisplayRegistryProvider;
    private i9.g<RequestBuilder> requestBuilderProvider;
    private i9.g<FullscreenAdLoader> fullscreenAdLoaderProvider;
    private i9.g<RequestPolicy> requestPolicyProvider;
    private i9.g<TimeSource> timeSourceProvider;
    private i9.g<OkHttpClient> okHttpClientProvider;
    private i9.g<LoadScheduler> loadSchedulerProvider;
    /**
     * One of three m0_2 providers, each from a different ServiceModule factory: this one feeds the
     * bid client and config service, the executor one feeds the task executor and view manager,
     * and the scope one feeds the coroutine scope.
     */
    private i9.g<m0_2> networkDispatcherProvider;
    private i9.g<AdAvailabilityChecker> adAvailabilityCheckerProvider;
    private i9.g<HttpBidClient> httpBidClientProvider;
    private i9.g<AdLoaderImpl> adLoaderImplProvider;
    private i9.g<BidClient> bidClientProvider;
    private i9.g<AdLoader> adLoaderProvider;
    private i9.g<ListenerCollection> listenerCollectionProvider;
    private i9.g<DeviceInfo> deviceInfoProvider;
    private i9.g<ListenerSet> listenerSetProvider;
    private i9.g<PreloadConditions> preloadConditionsProvider;
    private i9.g<ConnectivityObserver> connectivityObserverProvider;
    private i9.g<PreloadController> preloadControllerProvider;
    private i9.g<AdCacheManagerImpl> adCacheManagerImplProvider;
    private i9.g<AdLoadManager> adLoadManagerProvider;
    private i9.g<AdCacheManager> adCacheManagerProvider;
    /**
     * Primary and secondary controllers share a type and are both built from the fullscreen ad
     * manager by different factories; they reach InlineAdManagerFactory in separate argument
     * slots, so swapping them would go unnoticed by the compiler.
     */
    private i9.g<AdTypeController> primaryAdTypeControllerProvider;
    private i9.g<AdRequestProcessor> adRequestProcessorProvider;
    private i9.g<AdTypeStateController> adTypeStateControllerProvider;
    private i9.g<AdCallFactory> adCallFactoryProvider;
    private NativeAdUnitCreator nativeAdUnitCreator;
    private i9.g<ConfigWorkScheduler> configWorkSchedulerProvider;
    private i9.g<NativeAdUnit.Factory> nativeAdUnitFactoryProvider;
    private i9.g<ConfigScheduler> configSchedulerProvider;
    private i9.g<AdTypeController> secondaryAdTypeControllerProvider;
    private i9.g<ConfigServiceImpl> configServiceImplProvider;
    private i9.g<AdUnitResultProcessor> adUnitResultProcessorProvider;
    private i9.g<TestAdsFlags> testAdsFlagsProvider;
    private BannerAdUnitCreator bannerAdUnitCreator;
    private i9.g<PersistenceService> persistenceServiceProvider;
    private i9.g<BannerAdUnit.Factory> bannerAdUnitFactoryProvider;
    private i9.g<LegislationService> legislationServiceProvider;
    private MrecAdUnitCreator mrecAdUnitCreator;
    private i9.g<AdProviderService> adProviderServiceProvider;
    private i9.g<MrecAdUnit.Factory> mrecAdUnitFactoryProvider;
    private i9.g<AdViewContainer> adViewContainerProvider;
    private i9.g<InlineAdManager> inlineAdManagerProvider;
    private i9.g<m0_2> executorDispatcherProvider;
    private i9.g<AdViewManager> adViewManagerProvider;
    private i9.g<CoroutineTaskExecutor> coroutineTaskExecutorProvider;
    private i9.g<TaskExecutor> taskExecutorProvider;
    private i9.g<BidTokenSourceImpl> bidTokenSourceImplProvider;
    private i9.g<BidTokenSource> bidTokenSourceProvider;
    private i9.g<Context> contextProvider;
    private i9.g<AdCacheImpl> adCacheImplProvider;
    private i9.g<ExternalNetworkingService> externalNetworkingServiceProvider;
    private i9.g<AdCache> adCacheProvider;
    private i9.g<AdViewProviderImpl> adViewProviderImplProvider;
    private i9.g<BidManagerImpl> bidManagerImplProvider;
    private i9.g<AdViewProvider> adViewProviderProvider;
    private i9.g<BidManager> bidManagerProvider;
    private i9.g<PublisherProvidedSignals> publisherProvidedSignalsProvider;
    private i9.g<AppService> appServiceProvider;
    private i9.g<ServiceDiscovery> serviceDiscoveryProvider;
    /**
     * adAdapterFactorySetProvider is the raw set built from the app service;
     * adAdapterFactoriesProvider is derived from it through i9.i_2 and is the one the adapter
     * registry receives.
     */
    private i9.g<Set<AdAdapterFactory>> adAdapterFactorySetProvider;
    private i9.g<ConfigFetcherImpl> configFetcherImplProvider;
    private i9.g<Set<AdAdapterFactory>> adAdapterFactoriesProvider;
    private i9.g<ConfigFetcher> configFetcherProvider;
    private i9.g<RtbAdAdapterFactory> rtbAdAdapterFactoryProvider;
    private i9.g<FileConfigStore> fileConfigStoreProvider;
    /**
     * The scoped fields are the i9.c_2.c-wrapped forms of the raw adapter factory providers; only
     * the scoped ones go to the registry, the raw ones are used just as construction input.
     */
    private i9.g<AdAdapterFactory> scopedRtbAdAdapterFactoryProvider;
    private i9.g<ConfigStore> configStoreProvider;
    private i9.g<ExternalBiddingAdAdapterFactory> externalBiddingAdAdapterFactoryProvider;
    private i9.g<SharedPreferences> sharedPreferencesProvider;
    private i9.g<AdAdapterFactory> scopedExternalBiddingAdAdapterFactoryProvider;
    private i9.g<SharedPrefsVariantStore> sharedPrefsVariantStoreProvider;
    private i9.g<MediationAdAdapterFactory> mediationAdAdapterFactoryProvider;
    private i9.g<VariantStore> variantStoreProvider;
    private i9.g<AdAdapterFactory> scopedMediationAdAdapterFactoryProvider;
    private i9.g<m0_2> scopeDispatcherProvider;
    private i9.g<StorageProvider> storageProviderProvider;
    private i9.g<q0_2> coroutineScopeProvider;
    private i9.g<AdAdapterLocatorImpl> adAdapterLocatorImplProvider;
    private i9.g<ConfigService> configServiceProvider;
    private i9.g<AdAdapterLocator> adAdapterLocatorProvider;
    private i9.g<AdapterSettings> adapterSettingsProvider;
    private i9.g<AdAdapterRegistryImpl> adAdapterRegistryImplProvider;
    private i9.g<RequestLimits> requestLimitsProvider;
    private i9.g<AdAdapterRegistry> adAdapterRegistryProvider;
    private i9.g<SharedPreferencesPriceStorage> sharedPreferencesPriceStorageProvider;
    private InterstitialAdUnitCreator interstitialAdUnitCreator;
    private i9.g<PriceStorage> priceStorageProvider;
    private i9.g<InterstitialAdUnit.Factory> interstitialAdUnitFactoryProvider;
    private i9.g<LoadTrackerImpl> loadTrackerImplProvider;
    private RewardedAdUnitCreator rewardedAdUnitCreator;
    private final NavidadComponent component = this;
    /**
     * These three values are kept because injectNavidad and getPrivacyManager need them after the
     * initialize passes have finished.
     */
    private final Context applicationContext;
    private final AppModule appModule;
    private final ServiceModule serviceModule;

    private NavidadComponent(
        SingleArgLambda singleArgLambda, ServiceModule serviceModule, AppModule appModule, Context applicationContext, O7AdsNavidad app) {
      this.applicationContext = applicationContext;
      this.appModule = appModule;
      this.serviceModule = serviceModule;

      // initialize1 must run first: initialize2 reads adLoadManagerProvider,
      // inlineAdManagerProvider, contextProvider, coroutineScopeProvider,
      // executorDispatcherProvider and bidManagerProvider, all assigned in initialize1, so
      // swapping the calls would hand AdViewManagerFactory null providers.
      initialize1(singleArgLambda, serviceModule, appModule, applicationContext, app);
      initialize2(singleArgLambda, serviceModule, appModule, applicationContext, app);
    }

    /**
     * Pushes eleven values into the app instance through AppServiceInjector: eight come from
     * provider get calls, the context comes from the field, and the publisher signals and
     * lifecycle telemetry come from direct module calls rather than from
     * publisherProvidedSignalsProvider or any other field.
     */
    private O7AdsNavidad injectNavidad(O7AdsNavidad instance) {
      AppServiceInjector.injectAdViewManager(instance, adViewManagerProvider.get());
      AppServiceInjector.injectAppContext(instance, applicationContext);
      AppServiceInjector.injectAppService(instance, appServiceProvider.get());
      AppServiceInjector.injectTaskExecutor(instance, taskExecutorProvider.get());
      AppServiceInjector.injectConfigService(instance, configServiceProvider.get());
      AppServiceInjector.injectPersistenceService(instance, persistenceServiceProvider.get());
      AppServiceInjector.injectPublisherProvidedSignalsContext(instance, AppInfoModule.providePublisherProvidedSignals(appModule));
      AppServiceInjector.injectAdProviderService(instance, adProviderServiceProvider.get());
      AppServiceInjector.injectLegislationService(instance, legislationServiceProvider.get());
      AppServiceInjector.injectAdCallFactory(instance, adCallFactoryProvider.get());
      AppServiceInjector.injectLifecycleTelemetry(instance, LifecycleModule.provideLifecycleTelemetry(serviceModule));
      // Returns the same instance it received, so inject can ignore the result.
      return instance;
    }

    @Override
    public void inject(O7AdsNavidad instance) {
      injectNavidad(instance);
    }

    @Override
    public Context getApplicationContext() {
      return applicationContext;
    }

    @Override
    public ConfigService getAdNetworkManager() {
      // Reads through the placeholder that initialize1 binds to the config service factory, so
      // calling this before the constructor finishes is impossible from outside and the binding is
      // already in place.
      return configServiceProvider.get();
    }

    @Override
    public ConfigScheduler getAdManager() {
      // Returns the ConfigWorkScheduler built from the context and the ad call factory.
      return configSchedulerProvider.get();
    }

    @Override
    public SuspendProvider getPrivacyManager() {
      // Creates a new SuspendProvider from appModule on each call; no provider field is involved.
      return SuspendProviderFactory.create(appModule);
    }

    /**
     * The order of statements here follows dependencies: each provider is assigned before any
     * later line that reads its field, and the assignments nested inside arguments store
     * intermediate providers in their fields as a side effect of building the outer one.
     */
    private void initialize1(
        SingleArgLambda singleArgLambda, ServiceModule serviceModule, AppModule appModule, Context applicationContext, O7AdsNavidad app) {
      // In the wiring, everything that needs the Context (config store, config work scheduler,
      // config service, device info and view manager) takes this provider instead of the raw
      // field.
      this.contextProvider = i9.e.a(applicationContext);
      // Chain from inside out: external networking service from appModule, then
      // AdViewProviderImpl, then the wrapped adViewProviderProvider that the config fetcher
      // receives.
      this.adViewProviderProvider = i9.c_2.c(adViewProviderImplProvider = AdViewProviderModule.create(externalNetworkingServiceProvider = ExternalNetworkingServiceFactory.create(appModule)));
      this.publisherProvidedSignalsProvider = AppInfoModule.create(appModule);
      // The cast only succeeds if ServiceDiscoveryFactory.create returns that concrete type, and
      // the fetcher receives it typed that way rather than as the field's interface type.
      ServiceDiscoveryFactory serviceDiscoveryFactory = (ServiceDiscoveryFactory) (serviceDiscoveryProvider = ServiceDiscoveryFactory.create(appModule));
      this.configFetcherProvider = i9.c_2.c(configFetcherImplProvider = ConfigFetcherFactory.create(adViewProviderProvider, publisherProvidedSignalsProvider, serviceDiscoveryFactory));
      this.configStoreProvider = i9.c_2.c(fileConfigStoreProvider = ConfigStoreFactory.create(contextProvider, publisherProvidedSignalsProvider));
      // This SharedPreferences provider is shared: the variant store here and the price storage a
      // few lines below are both built from it.
      this.variantStoreProvider = i9.c_2.c(sharedPrefsVariantStoreProvider = VariantStoreFactory.create(sharedPreferencesProvider = SharedPreferencesFactory.create(appModule)));
      // Only the dispatcher is wrapped with i9.c_2.c here; the scope provider itself goes
      // unwrapped to every consumer, from the cache manager to the view manager.
      this.coroutineScopeProvider = CoroutineScopeFactory.create(serviceModule, scopeDispatcherProvider = i9.c_2.c(ScopeDispatcherFactory.create(serviceModule)));
      // The config service is needed before it can be built, so a delegate is wired in first.
      this.configServiceProvider = new i9.b_2<>();
      // Adapter settings and request limits take no inputs; both are read by trackers, caches and
      // the app service below.
      this.adapterSettingsProvider = i9.c_2.c(AdapterSettingsFactory.create());
      this.requestLimitsProvider = i9.c_2.c(RequestLimitsFactory.create());
      // The raw-typed local and priceStorageProvider hold the same provider; the load tracker gets
      // it through the local and the show tracker and bid token source through the field.
      i9.g priceStorage = priceStorageProvider = i9.c_2.c(sharedPreferencesPriceStorageProvider = SharedPreferencesPriceStorageFactory.create(sharedPreferencesProvider));
      // Load and show trackers share signals, request limits and price storage; only the load
      // tracker also takes adapter settings.
      this.loadTrackerProvider = i9.c_2.c(loadTrackerImplProvider = LoadTrackerImplFactory.create(publisherProvidedSignalsProvider, (na.a_2) adapterSettingsProvider, requestLimitsProvider, priceStorage));
      this.showTrackerProvider = i9.c_2.c(showTrackerImplProvider = ShowTrackerImplFactory.create(publisherProvidedSignalsProvider, requestLimitsProvider, priceStorageProvider));
      // Request policy chain: the listener registry takes the still unbound config service
      // placeholder, the notifier wraps the registry, and the request builder built from the
      // notifier becomes requestPolicyProvider.
      this.requestPolicyProvider = i9.c_2.c(requestBuilderProvider = RequestBuilderFactory.create(listenerNotifierProvider = i9.c_2.c(listenerRegistryProvider = ListenerRegistryFactory.create(configServiceProvider))));
      this.okHttpClientProvider = OkHttpClientFactory.create(appModule);
      NetworkDispatcherFactory networkDispatcherFactory = (NetworkDispatcherFactory) (networkDispatcherProvider = NetworkDispatcherFactory.create(serviceModule));
      // The bid client is built from the OkHttp client and the network dispatcher; both the ad
      // cache manager and the ad cache receive it.
      this.bidClientProvider = i9.c_2.c(httpBidClientProvider = HttpBidClientFactory.create(okHttpClientProvider, networkDispatcherFactory));
      // Like the listener registry, the listener collection gets the config service before the
      // placeholder is bound.
      this.listenerSetProvider = i9.c_2.c(listenerCollectionProvider = ListenerCollectionFactory.create(configServiceProvider));
      ConnectivityObserverFactory connectivityObserverFactory = (ConnectivityObserverFactory) (connectivityObserverProvider = ConnectivityObserverFactory.create(appModule));
      // The cache manager is what the request processor receives, while the bid manager below
      // receives the separate AdCacheImpl.
      i9.g adCacheManager = adCacheManagerProvider = i9.c_2.c(adCacheManagerImplProvider = AdCacheManagerImplFactory.create(coroutineScopeProvider, bidClientProvider, listenerSetProvider, (na.a_2) adapterSettingsProvider, connectivityObserverFactory));
      // The request processor needs the config service, fetcher, both trackers, request policy and
      // cache manager; it becomes adCallFactoryProvider.
      i9.g adCallFactory = adCallFactoryProvider = i9.c_2.c(adRequestProcessorProvider = AdRequestProcessorFactory.create(coroutineScopeProvider, configServiceProvider, configFetcherProvider, loadTrackerProvider, showTrackerProvider, requestPolicyProvider, adCacheManager));
      // This is the link that forces the placeholder: config service needs the scheduler, the
      // scheduler needs the ad call factory, and the ad call factory's request processor needs the
      // config service.
      i9.g configScheduler = configSchedulerProvider = i9.c_2.c(configWorkSchedulerProvider = ConfigWorkSchedulerFactory.create(contextProvider, adCallFactory));
      // The config service takes the context, fetcher, config store, variant store, scheduler,
      // coroutine scope and network dispatcher, all assigned above.
      ConfigServiceFactory configServiceFactory = (ConfigServiceFactory) (configServiceImplProvider = ConfigServiceFactory.create(contextProvider, configFetcherProvider, configStoreProvider, variantStoreProvider, configScheduler, coroutineScopeProvider, networkDispatcherProvider));
      // Binds the placeholder created earlier to the wrapped config service factory; the registry,
      // listener collection, request processor and scheduler chain all received
      // configServiceProvider before this line, and everything from here on receives it after
      // binding.
      i9.b_2.a(configServiceProvider, i9.c_2.c(configServiceFactory));
      // These four services take no inputs; all of them, apart from the test flags, are also read
      // directly by injectNavidad.
      this.testAdsFlagsProvider = i9.c_2.c(TestAdsFlagsFactory.create());
      this.persistenceServiceProvider = i9.c_2.c(PersistenceServiceModule.create());
      this.legislationServiceProvider = i9.c_2.c(LegislationServiceModule.create());
      this.adProviderServiceProvider = i9.c_2.c(AdProviderServiceModule.create());
      this.adViewContainerProvider = i9.c_2.c(AdViewContainerModule.create(publisherProvidedSignalsProvider));
      ExecutorDispatcherFactory executorDispatcherFactory = (ExecutorDispatcherFactory) (executorDispatcherProvider = ExecutorDispatcherFactory.create(serviceModule));
      // The task executor combines the unwrapped coroutine scope with the executor dispatcher; the
      // app service, preload controller, ad load manager and inline ad manager receive it.
      this.taskExecutorProvider = i9.c_2.c(coroutineTaskExecutorProvider = CoroutineTaskExecutorFactory.create(coroutineScopeProvider, executorDispatcherFactory));
      // The bid token source reuses the signals, request limits and price storage that the
      // trackers take, plus the config service.
      this.bidTokenSourceProvider = i9.c_2.c(bidTokenSourceImplProvider = BidTokenSourceImplFactory.create(publisherProvidedSignalsProvider, configServiceProvider, requestLimitsProvider, priceStorageProvider));
      // AdCacheImpl takes the same bid client and listener set as the cache manager, but takes the
      // config service instead of the connectivity observer.
      i9.g adCache = adCacheProvider = i9.c_2.c(adCacheImplProvider = AdCacheImplFactory.create(coroutineScopeProvider, bidClientProvider, listenerSetProvider, configServiceProvider, (na.a_2) adapterSettingsProvider));
      // The bid manager is built before the app service because the app service takes it as its
      // last input.
      i9.g bidManager = bidManagerProvider = i9.c_2.c(bidManagerImplProvider = BidManagerImplFactory.create(coroutineScopeProvider, configServiceProvider, bidTokenSourceProvider, requestPolicyProvider, adCache));
      // The app service gathers ten inputs, from the config service to the bid manager, and the
      // adapter factory set is derived from it; every adapter factory, creator and manager below
      // that takes appServiceProvider depends on this line.
      this.adAdapterFactorySetProvider = AdAdapterFactorySetFactory.create(appServiceProvider = i9.c_2.c(AppServiceFactory.create(configServiceProvider, (na.a_2) adapterSettingsProvider, testAdsFlagsProvider, persistenceServiceProvider, legislationServiceProvider, requestLimitsProvider, adProviderServiceProvider, (na.a_2) adViewContainerProvider, taskExecutorProvider, bidManager)));
      this.adAdapterFactoriesProvider = i9.i_2.a(0, 1).a(adAdapterFactorySetProvider).b();
      // Each of the three adapter factories takes only the app service, and each reaches the
      // registry in its own argument slot.
      this.scopedRtbAdAdapterFactoryProvider = i9.c_2.c(rtbAdAdapterFactoryProvider = RtbAdAdapterFactoryModule.create(appServiceProvider));
      this.scopedExternalBiddingAdAdapterFactoryProvider = i9.c_2.c(externalBiddingAdAdapterFactoryProvider = ExternalBiddingModule.create(appServiceProvider));
      this.scopedMediationAdAdapterFactoryProvider = i9.c_2.c(mediationAdAdapterFactoryProvider = MediationAdAdapterFactoryModule.create(appServiceProvider));
      StorageProviderFactory storageProviderFactory = (StorageProviderFactory) (storageProviderProvider = StorageProviderFactory.create(appModule));
      // The locator combines the app service, connectivity observer and storage provider and is
      // passed to the registry.
      i9.g adAdapterLocator = adAdapterLocatorProvider = i9.c_2.c(adAdapterLocatorImplProvider = AdAdapterLocatorImplFactory.create(appServiceProvider, connectivityObserverProvider, storageProviderFactory));
      // The registry collects the derived factory set, the three scoped adapter factories, the
      // locator and the bid manager; the fullscreen ad loader, preload controller and ad load
      // manager read it.
      this.adAdapterRegistryProvider = i9.c_2.c(adAdapterRegistryImplProvider = AdAdapterRegistryImplFactory.create(adAdapterFactoriesProvider, scopedRtbAdAdapterFactoryProvider, scopedExternalBiddingAdAdapterFactoryProvider, scopedMediationAdAdapterFactoryProvider, adAdapterLocator, bidManagerProvider));
      // Interstitial creators take nothing, rewarded ones take the app service and connectivity
      // observer, and rewarded interstitial ones take only the app service.
      this.interstitialAdUnitFactoryProvider = InterstitialAdUnitFactoryImpl.create(interstitialAdUnitCreator = InterstitialAdUnitCreator.create());
      this.rewardedAdUnitFactoryProvider = RewardedAdUnitFactoryImpl.create(rewardedAdUnitCreator = RewardedAdUnitCreator.create(appServiceProvider, connectivityObserverProvider));
      i9.g rewardedInterstitialAdUnitFactory = rewardedInterstitialAdUnitFactoryProvider = RewardedInterstitialAdUnitFactoryImpl.create(rewardedInterstitialAdUnitCreator = RewardedInterstitialAdUnitCreator.create(appServiceProvider));
      this.fullscreenAdManagerProvider = i9.c_2.c(FullscreenAdManagerFactory.create(interstitialAdUnitFactoryProvider, rewardedAdUnitFactoryProvider, rewardedInterstitialAdUnitFactory));
      i9.g adDisplayRegistry = adDisplayRegistryProvider = i9.c_2.c(AdDisplayRegistryFactory.create());
      // The fullscreen ad loader is not wrapped, unlike most providers here, and combines the
      // fullscreen manager, display registry and adapter registry.
      this.fullscreenAdLoaderProvider = FullscreenAdLoaderFactory.create(fullscreenAdManagerProvider, adDisplayRegistry, adAdapterRegistryProvider);
      // The time source is created inline here and is later read by the preload controller, ad
      // load manager and inline ad manager.
      this.loadSchedulerProvider = i9.c_2.c(LoadSchedulerFactory.create(timeSourceProvider = i9.c_2.c(TimeSourceFactory.create())));
      AdAvailabilityCheckerFactory adAvailabilityCheckerFactory = (AdAvailabilityCheckerFactory) (adAvailabilityCheckerProvider = AdAvailabilityCheckerFactory.create(fullscreenAdManagerProvider));
      this.adLoaderProvider = i9.c_2.c(adLoaderImplProvider = AdLoaderImplFactory.create(fullscreenAdLoaderProvider, loadSchedulerProvider, adAvailabilityCheckerFactory));
      // Device info feeds the preload conditions, which in turn feed the preload controller.
      i9.g preloadConditions = preloadConditionsProvider = i9.c_2.c(PreloadConditionsFactory.create(deviceInfoProvider = i9.c_2.c(DeviceInfoFactory.create(contextProvider))));
      i9.g preloadController = preloadControllerProvider = i9.c_2.c(PreloadControllerFactory.create(adAdapterRegistryProvider, preloadConditions, taskExecutorProvider, timeSourceProvider, bidManagerProvider));
      // The only place singleArgLambda is used; the ad load manager also takes the registry,
      // loader, fullscreen manager, task executor, app service, time source and preload
      // controller.
      this.adLoadManagerProvider = i9.c_2.c(AdLoadManagerFactory.create(singleArgLambda, adAdapterRegistryProvider, adLoaderProvider, fullscreenAdManagerProvider, taskExecutorProvider, appServiceProvider, timeSourceProvider, preloadController));
      // The primary, state and secondary controllers and the result processor are all derived from
      // the fullscreen ad manager alone.
      this.primaryAdTypeControllerProvider = i9.c_2.c(PrimaryAdTypeControllerFactory.create(fullscreenAdManagerProvider));
      this.adTypeStateControllerProvider = i9.c_2.c(AdTypeStateControllerFactory.create(fullscreenAdManagerProvider));
      this.nativeAdUnitFactoryProvider = NativeAdUnitFactoryImpl.create(nativeAdUnitCreator = NativeAdUnitCreator.create());
      this.secondaryAdTypeControllerProvider = i9.c_2.c(SecondaryAdTypeControllerFactory.create(fullscreenAdManagerProvider));
      this.adUnitResultProcessorProvider = i9.c_2.c(AdUnitResultProcessorFactory.create(fullscreenAdManagerProvider));
      // Banner creators need the app service; native and MREC creators take nothing.
      this.bannerAdUnitFactoryProvider = BannerAdUnitFactoryImpl.create(bannerAdUnitCreator = BannerAdUnitCreator.create(appServiceProvider));
      i9.g mrecAdUnitFactory = mrecAdUnitFactoryProvider = MrecAdUnitFactoryImpl.create(mrecAdUnitCreator = MrecAdUnitCreator.create());
      // The inline ad manager takes eleven inputs, including both controllers, and each unit
      // factory feeds it by position.
      this.inlineAdManagerProvider = i9.c_2.c(InlineAdManagerFactory.create(primaryAdTypeControllerProvider, adTypeStateControllerProvider, fullscreenAdManagerProvider, taskExecutorProvider, appServiceProvider, nativeAdUnitFactoryProvider, secondaryAdTypeControllerProvider, adUnitResultProcessorProvider, bannerAdUnitFactoryProvider, mrecAdUnitFactory, timeSourceProvider));
    }

    private void initialize2(
        SingleArgLambda singleArgLambda, ServiceModule serviceModule, AppModule appModule, Context applicationContext, O7AdsNavidad app) {
      // The view manager sits at the top of the graph and joins the load manager and inline
      // manager with the context, scope, executor dispatcher and bid manager; injectNavidad reads
      // it first.
      this.adViewManagerProvider = i9.c_2.c(AdViewManagerFactory.create(adLoadManagerProvider, inlineAdManagerProvider, contextProvider, coroutineScopeProvider, executorDispatcherProvider, bidManagerProvider));
    }
  }
}
