/*
 * Implements NetworkComponent by passing its constructor values through as properties.
 */
package app.component

import app.networking.CommonQueryParamsProvider
import app.networking.ExternalNetworkingService
import connectivity.ConnectivityObserver
import network.baseurl.BaseUrlCursor
import okhttp3.OkHttpClient

internal class NetworkComponentImpl(
    override val serviceDiscovery: BaseUrlCursor,
    private val commonQueryParamsProvider: CommonQueryParamsProvider,
    override val connectivityObserver: ConnectivityObserver,
    override val externalNetworkingService: ExternalNetworkingService,
    private val okHttpClient: OkHttpClient
) : NetworkComponent {

    /**
     * Returns the injected client itself on each read, so every caller shares one OkHttpClient
     * instance.
     */
    override val httpClient: OkHttpClient
        get() = okHttpClient
}
