/*
 * Exposes objects held by AppComponentHolder through typed getters. Each call reads the holder
 * again, with no caching, and four getters go through its networkComponent. Method names do not
 * describe the returned types: getStorage returns a ConnectivityObserver, getRemoteConfig an
 * AdvertisingInfoProvider and getSettings the holder's apiClient. Rely on the return type.
 */
package ads.di

import android.content.SharedPreferences
import app.component.AppComponentHolder
import consent.ConsentStore
import app.device.AdvertisingInfoProvider
import app.networking.ExternalNetworkingService
import connectivity.ConnectivityObserver
import network.baseurl.BaseUrlCursor
import okhttp3.OkHttpClient
import performance.PerformanceTracker

/**
 * Provides access to core app services.
 */
internal class CoreServices {
    fun getSharedPreferences(): SharedPreferences = AppComponentHolder.sharedPreferences

    fun getSettings(): ConsentStore =
        AppComponentHolder.apiClient

    fun getStorage(): ConnectivityObserver = AppComponentHolder.networkComponent.connectivityObserver

    fun getRemoteConfig(): AdvertisingInfoProvider = AppComponentHolder.coreService

    fun getTracker(): ExternalNetworkingService = AppComponentHolder.networkComponent.externalNetworkingService

    fun getHttpClient(): OkHttpClient = AppComponentHolder.networkComponent.httpClient

    fun getEventLogger(): PerformanceTracker = AppComponentHolder.analyticsService

    fun getNetworkMonitor(): BaseUrlCursor = AppComponentHolder.networkComponent.serviceDiscovery
}
