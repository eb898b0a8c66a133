/*
 * Appends the provider's common query parameters to requests addressed to host "localhost" and
 * leaves other hosts untouched.
 */
package net.quameren

import app.logging.inventoryLogger
import app.networking.CommonQueryParamsProvider
import okhttp3.Interceptor
import okhttp3.Response
import timber.log.Timber

internal class QueryParamsInterceptor(private val commonQueryParamsProvider: CommonQueryParamsProvider) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (request.url.host != "localhost") {
            return chain.proceed(request)
        }

        val url = request.url
            .newBuilder()
        // Parameters are generated again for each request; on path /rest/sC/v1 the "u" key is
        // dropped, so a map holding u and v adds only v.
        val commonQueryParams = commonQueryParamsProvider.generateParams().let {
            if ((request.url.encodedPath == "/rest/sC/v1")) {
                it - "u"
            } else it
        }

        Timber.inventoryLogger("core").debug("QueryParams: $commonQueryParams")
        // addQueryParameter appends, so a key already in the URL ends up there twice.
        commonQueryParams.forEach { (key, value) ->
            url
                .addQueryParameter(key, value.toString())
        }

        val newRequestBuilder = request.newBuilder()
            .url(url.build())

        val newRequest = newRequestBuilder.build()
        return chain.proceed(newRequest)
    }
}
