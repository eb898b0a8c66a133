/*
 * Builds the networking stack in steps that feed one another. Interceptors come from
 * ServiceLoader, and Moshi is set up with custom adapters. An OkHttp client runs on a given
 * coroutine dispatcher, a Retrofit instance combines that client with Moshi, and Retrofit then
 * yields the RestApi implementation. Callers must build the client and Moshi before Retrofit, and
 * Retrofit before the API service.
 */
package app.core

import android.content.Context
import app.device.AdvertisingInfoProvider
import app.networking.CommonQueryParamsProvider
import app.networking.RestApi
import com.elvelin.felis.core.networking.util.BooleanAdapter
import com.squareup.moshi.Moshi
import felis.support.DispatcherExecutorService
import json.StringList
import json.StringListAdapter
import kotlinx.coroutines.CoroutineDispatcher
import net.quameren.ConfigUrlInterceptor
import net.quameren.ContextualInterceptor
import net.quameren.HeaderInterceptor
import net.quameren.QueryParamsInterceptor
import net.quameren.TrafficStatsInterceptor
import network.baseurl.BaseUrlCursor
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.util.ServiceLoader
import java.util.concurrent.TimeUnit

/**
 * Provides networking instances.
 */
internal abstract class NetworkModule {

    companion object NetworkModuleImpl {

        fun loadInterceptors(context: Context): List<ContextualInterceptor> {
            val networkInterceptors = ArrayList<ContextualInterceptor>()

            val interceptorService = ContextualInterceptor::class.java
            // Each discovered interceptor receives the context before it is kept, so every
            // returned interceptor has already been initialized. If no providers are registered,
            // the result is an empty list.
            for (interceptor in ServiceLoader.load(interceptorService, interceptorService.classLoader)) {
                interceptor.accept(context)
                networkInterceptors.add(interceptor)
            }

            return networkInterceptors
        }

        fun createMoshi(): Moshi {
            val moshiBuilder = Moshi.Builder()
            // Moshi consults adapters added here before its built-in ones, so these override the
            // default handling of their types.
            moshiBuilder.add(StringList::class.java, StringListAdapter())
            moshiBuilder.add(BooleanAdapter())
            return moshiBuilder.build()
        }

        fun createOkHttpClient(
            dispatcher: CoroutineDispatcher,
            environmentInfo: AdvertisingInfoProvider,
            serviceDiscovery: BaseUrlCursor,
            commonQueryParamsProvider: CommonQueryParamsProvider,
            customInterceptors: List<ContextualInterceptor>
        ): OkHttpClient {
            // Both timeouts are 30 seconds. Asynchronous calls run on an executor built from the
            // given coroutine dispatcher rather than on OkHttp's own thread pool.
            val builder = OkHttpClient().newBuilder()
                .connectTimeout(30000L, TimeUnit.MILLISECONDS)
                .readTimeout(30000L, TimeUnit.MILLISECONDS)
                .dispatcher(Dispatcher(DispatcherExecutorService(dispatcher)))
                .addInterceptor(TrafficStatsInterceptor())
                .addInterceptor(HeaderInterceptor(environmentInfo))
                .addInterceptor(QueryParamsInterceptor(commonQueryParamsProvider))
                .addInterceptor(ConfigUrlInterceptor(serviceDiscovery))
            // Application interceptors run in the order they are added. Custom interceptors
            // therefore see each request after the traffic stats, header, query parameter and
            // config URL interceptors have handled it.
            for (customInterceptor in customInterceptors) {
                builder.addInterceptor(customInterceptor)
            }
            return builder.build()
        }

        /**
         * Retrofit generates a runtime implementation of RestApi. Each call it makes goes through
         * the client and converter set in createRetrofit.
         */
        fun createApiService(retrofit: Retrofit): RestApi {
            return retrofit.create(RestApi::class.java)
        }

        fun createRetrofit(
            okHttpClient: OkHttpClient,
            moshi: Moshi
        ): Retrofit {
            val retrofitBuilder = Retrofit.Builder()
            // Retrofit requires a base URL that ends in a slash when it is built. Relative
            // endpoint paths in RestApi resolve against this host.
            retrofitBuilder.baseUrl("https://localhost/")
            retrofitBuilder.addConverterFactory(MoshiConverterFactory.create(moshi))
            retrofitBuilder.client(okHttpClient)
            return retrofitBuilder.build()
        }

    }

}
