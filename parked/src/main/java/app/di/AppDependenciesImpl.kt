/*
 * Holds the objects behind AppDependencies, each passed in through the constructor and exposed
 * as-is.
 */
package app.di

import app.discovery.ServiceDiscovery
import app.network.CommonQueryParamsProvider
import app.network.ConnectivityObserver
import app.network.ExternalNetworkingService
import okhttp3.OkHttpClient

/**
 * commonQueryParamsProvider is stored privately and is not part of the AppDependencies contract.
 */
class AppDependenciesImpl(
    override val serviceDiscovery: ServiceDiscovery,
    private val commonQueryParamsProvider: CommonQueryParamsProvider,
    override val connectivityObserver: ConnectivityObserver,
    override val externalNetworkingService: ExternalNetworkingService,
    override val okHttpClient: OkHttpClient
) : AppDependencies
