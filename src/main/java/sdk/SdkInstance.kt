/*
 * Declares the services an SDK instance exposes and keeps one stored instance in its companion.
 * getInstance creates it on the first call through the factory from SdkFactoryProvider, passing
 * the context and its application context; later calls return the stored object. current reads the
 * lateinit field directly, so reading it before getInstance throws
 * UninitializedPropertyAccessException.
 */
package sdk

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import analytics2.ExternalAnalyticsTracker
import app.analytics.AnalyticsTracker
import app.component.NetworkComponent
import app.device.AdvertisingInfoProvider
import app.setup.SetupListener
import consent.ConsentStore
import performance.PerformanceTracker

abstract class SdkInstance {

    abstract val config: AnalyticsTracker
    abstract val adProvider: SetupListener?
    abstract val storage: ConsentStore
    abstract val adRequests: AdvertisingInfoProvider
    abstract val adapters: List<ExternalAnalyticsTracker>
    internal abstract val analytics: NetworkComponent
    abstract val logger: PerformanceTracker
    abstract val preferences: SharedPreferences

    interface SdkFactory {
        fun createInstance(context: Context, application: Application): SdkInstance
    }

    companion object {

        private lateinit var instance: SdkInstance

        val current: SdkInstance
            get() = this.instance

        fun getInstance(context: Context): SdkInstance {
            if (!this::instance.isInitialized) {
                // The application context must be an Application, or this cast throws
                // ClassCastException.
                this.instance = SdkFactoryProvider.getFactory().createInstance(context, context.applicationContext as Application)
            }
            return this.current
        }
    }
}
