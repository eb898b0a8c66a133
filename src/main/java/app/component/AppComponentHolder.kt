/*
 * Holds one SdkInstance for the process and exposes its services under other names. initialize
 * must run first, because every getter reads the lateinit field and throws before it is set.
 */
package app.component

import android.content.Context
import android.content.SharedPreferences
import consent.ConsentStore
import app.device.AdvertisingInfoProvider
import performance.PerformanceTracker
import sdk.SdkInstance

object AppComponentHolder {
    private lateinit var component: SdkInstance

    /**
     * Creates the SDK component, logs the app loading and registers the ad provider
     * and adapters with the config.
     */
    fun initialize(context: Context) {
        // Calling initialize again replaces the instance and starts another AppLoading span.
        component = SdkInstance.getInstance(context)
        component.logger.startSpan("AppLoading")
        component.config.registerTrackers(
            component.adProvider,
            component.adapters
        )
    }
    val sharedPreferences: SharedPreferences
        get() {
            return component.preferences
        }

    /**
     * Each getter reads through on every access, so it follows a replaced instance. The names
     * differ from the source fields; for example, apiClient returns storage.
     */
    @JvmStatic
    val apiClient: ConsentStore
        get() {
            return component.storage
        }

    @JvmStatic
    val coreService: AdvertisingInfoProvider
        get() {
            return component.adRequests
        }

    @JvmStatic
    internal val networkComponent: NetworkComponent
        get() {
            return component.analytics
        }

    @JvmStatic
    val analyticsService: PerformanceTracker
        get() {
            return component.logger
        }
}
