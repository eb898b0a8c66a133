/*
 * DefaultSdkFactory builds a DefaultSdkInstance from the application. That instance creates one
 * coroutine scope and one lazy Moshi and shares them across analytics, networking and performance
 * tracking. Its properties are set in declaration order, so each may read only those above it, or
 * use lazies and lambdas that defer the read, as preferences and adRequests do with each other.
 */
package sdk

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import analytics2.ExternalAnalyticsTracker
import analytics2.PreferencesStore
import app.analytics.AnalyticsTracker
import app.analytics.EventAnalytics
import app.analytics.LegacyMapper
import app.async.EmptySuspendProvider
import app.component.NetworkComponent
import app.component.NetworkComponentImpl
import app.core.CorePreferences
import app.core.Dispatchers
import app.core.EnvironmentInfos
import app.core.NetworkModule
import app.core.ServiceFacade
import app.device.AdvertisingIdManager
import app.device.AdvertisingInfoProvider
import app.device.DeviceInfoProvider
import app.device.EnvironmentInfoImpl
import app.networking.CommonQueryParamsProviderImpl
import app.networking.ExternalNetworkingServiceImpl
import app.setup.SetupListener
import connectivity.ConnectivityObserverImpl
import consent.ConsentStore
import json.MoshiJsonSerializer
import lifecycle.ProcessLifecycleSource
import network.baseurl.BaseUrlCursorImpl
import performance.PerformanceTracker
import performance.PerformanceTrackerImpl

/**
 * Hands SdkInstance the factory that builds the app-level component.
 */
object SdkFactoryProvider {
    fun getFactory(): SdkInstance.SdkFactory = DefaultSdkFactory
}

private object DefaultSdkFactory : SdkInstance.SdkFactory {
    /**
     * The context parameter is not used; the instance is built from the application, so it holds
     * the application context.
     */
    override fun createInstance(context: Context, application: Application): SdkInstance =
        DefaultSdkInstance(application)
}

/**
 * The app-level component: environment, consent, networking, analytics and performance tracking,
 * each built once from the application context.
 */
private class DefaultSdkInstance(context: Context) : SdkInstance() {
    /**
     * One scope on the default dispatcher, shared by the advertising ID manager, EventAnalytics,
     * the connectivity observer and PerformanceTrackerImpl.
     */
    private val defaultScope = Dispatchers.createScope(Dispatchers.defaultDispatcher)
    private val moshi by lazy { NetworkModule.createMoshi() }
    /**
     * Gets Moshi through a lambda; the Retrofit build in analytics forces the same lazy, so both
     * use one Moshi instance.
     */
    private val jsonSerializer = MoshiJsonSerializer { moshi }

    override val storage: ConsentStore = EmptySuspendProvider()

    /**
     * The prefs lambda defers reading preferences, whose lazy initializer needs adRequests; it
     * must not run before adRequests has been assigned.
     */
    override val adRequests: AdvertisingInfoProvider = EnvironmentInfos.environmentInfo(
        EnvironmentInfoImpl(
            applicationState = ProcessLifecycleSource(),
            context = context,
            advertisingIdInfoManager = AdvertisingIdManager(context, Dispatchers.mainDispatcher, defaultScope),
            prefs = { preferences },
            deviceInfo = DeviceInfoProvider { context },
            storageDispatcher = Dispatchers.ioDispatcher,
        )
    )

    override val preferences: SharedPreferences by lazy { CorePreferences.preferences(context, adRequests) }

    override val config: AnalyticsTracker =
        EventAnalytics(LegacyMapper(lazy { jsonSerializer }), defaultScope, PreferencesStore { preferences })

    override val adProvider: SetupListener? = ServiceFacade.loadSinglePlugin(context)

    override val adapters: List<ExternalAnalyticsTracker> = ServiceFacade.loadPlugins(context)

    /**
     * Uses storage and adRequests, which are declared above and so already set. The connectivity
     * observer gets its own ProcessLifecycleSource, separate from the one inside adRequests.
     * serviceDiscovery and queryParams go as the same instances to the HTTP client and to
     * NetworkComponentImpl.
     */
    override val analytics: NetworkComponent = run {
        val connectivityObserver =
            ConnectivityObserverImpl(context, ProcessLifecycleSource(), defaultScope, Dispatchers.defaultDispatcher)
        val queryParams = CommonQueryParamsProviderImpl(context, storage, adRequests, connectivityObserver)
        val serviceDiscovery = BaseUrlCursorImpl()
        val httpClient = NetworkModule.createOkHttpClient(
            Dispatchers.ioDispatcher,
            adRequests,
            serviceDiscovery,
            queryParams,
            NetworkModule.loadInterceptors(context),
        )
        val restApi = NetworkModule.createApiService(NetworkModule.createRetrofit(httpClient, moshi))
        NetworkComponentImpl(
            serviceDiscovery,
            queryParams,
            connectivityObserver,
            ExternalNetworkingServiceImpl({ restApi }, Dispatchers.ioDispatcher),
            httpClient,
        )
    }

    /**
     * Declared last because it reads config, storage and adRequests; config is passed through
     * ServiceFacade.analytics before reaching the tracker.
     */
    override val logger: PerformanceTracker =
        PerformanceTrackerImpl(ServiceFacade.analytics(config), storage, adRequests, jsonSerializer, defaultScope)
}
