/*
 * Declares the shared networking, connectivity and discovery objects. AppServices.dependencies
 * returns one, and the restriction limits use to the same library group.
 */
package app.di

import androidx.annotation.RestrictTo
import app.discovery.ServiceDiscovery
import app.network.ConnectivityObserver
import app.network.ExternalNetworkingService
import okhttp3.OkHttpClient

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface AppDependencies {
    val connectivityObserver: ConnectivityObserver
    val serviceDiscovery: ServiceDiscovery
    val okHttpClient: OkHttpClient
    val externalNetworkingService: ExternalNetworkingService
}
