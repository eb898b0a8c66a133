/*
 * Groups the networking pieces, namely the base URL cursor, connectivity observer, external
 * service and HTTP client, behind one internal interface.
 */
package app.component

import app.networking.ExternalNetworkingService
import connectivity.ConnectivityObserver
import network.baseurl.BaseUrlCursor
import okhttp3.OkHttpClient

internal interface NetworkComponent {
    val serviceDiscovery: BaseUrlCursor
    val connectivityObserver: ConnectivityObserver
    val externalNetworkingService: ExternalNetworkingService
    val httpClient: OkHttpClient
}
