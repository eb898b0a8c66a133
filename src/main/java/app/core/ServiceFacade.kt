/*
 * Exposes an AnalyticsTracker under its AnalyticsLogger type and discovers plugins through
 * ServiceLoader. Both loaders instantiate each registered implementation, pass it the context and
 * collect it. loadSinglePlugin then allows at most one SetupListener and returns null when none is
 * registered. loadPlugins returns every ExternalAnalyticsTracker it finds, possibly none.
 */
package app.core

import android.content.Context
import analytics2.ExternalAnalyticsTracker
import app.analytics.AnalyticsLogger
import app.analytics.AnalyticsTracker
import app.setup.SetupListener
import java.util.ServiceLoader

/**
 * Loads objects that are registered using
 * the service discovery pattern.
 */
internal abstract class ServiceFacade {

    companion object ServiceLoaderImpl {

        @JvmStatic
        fun analytics(
            analyticsInternal: AnalyticsTracker
        ): AnalyticsLogger {
            return analyticsInternal
        }

        @JvmStatic
        fun loadSinglePlugin(context: Context): SetupListener? {
            val service = SetupListener::class.java
            val services = ArrayList<SetupListener>()
            for (plugin in ServiceLoader.load(service, service.classLoader)) {
                plugin.accept(context)
                services.add(plugin)
            }
            // This check runs only after the loop. With two registrations, both plugins have
            // already received the context before the exception is thrown.
            if (services.size > 1) {
                throw IllegalStateException("Multiple implementations available when expecting only one for: '${service.name}'")
            }
            return services.firstOrNull()
        }

        @JvmStatic
        fun loadPlugins(context: Context): List<ExternalAnalyticsTracker> {
            val service = ExternalAnalyticsTracker::class.java
            val services = ArrayList<ExternalAnalyticsTracker>()
            for (plugin in ServiceLoader.load(service, service.classLoader)) {
                plugin.accept(context)
                services.add(plugin)
            }
            return services
        }
    }

}
