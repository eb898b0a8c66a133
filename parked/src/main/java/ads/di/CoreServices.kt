package ads.di

import android.content.SharedPreferences
import app.component.AppComponentHolder
import app.consent.ConsentStore
import app.device.AdvertisingInfoProvider
import app.networking.ExternalNetworkingService
import connectivity.ConnectivityObserver
import network.baseurl.BaseUrlCursor
import okhttp3.OkHttpClient
import performance.PerformanceTracker

/**
 * Provides access to core app services.
 */
class CoreServices {
    /**
     * Every getter looks up AppComponentHolder on each call; nothing is stored here. The
     * network-related getters fetch the network component each time.
     */
    fun getSharedPreferences(): SharedPreferences = AppComponentHolder.getSharedPreferences()

    fun getSettings(): ConsentStore =
        AppComponentHolder.getApiClient()

    fun getStorage(): ConnectivityObserver = AppComponentHolder.getNetworkComponent().getConnectivityObserver()

    fun getRemoteConfig(): AdvertisingInfoProvider = AppComponentHolder.getCoreService()

    fun getTracker(): ExternalNetworkingService = AppComponentHolder.getNetworkComponent().getExternalNetworkingService()

    fun getHttpClient(): OkHttpClient = AppComponentHolder.getNetworkComponent().getOkHttpClient()

    fun getEventLogger(): PerformanceTracker = AppComponentHolder.getAnalyticsService()

    fun getNetworkMonitor(): BaseUrlCursor = AppComponentHolder.getNetworkComponent().getBaseUrlCursor()
}
