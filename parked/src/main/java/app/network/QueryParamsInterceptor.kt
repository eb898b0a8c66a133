/*
 * Appends the common query parameters to each localhost request and leaves other hosts alone.
 * Values are added with toString and appended, so a parameter already present in the URL under the
 * same name is not replaced.
 */
package app.network

import app.logging.itemLogger
import java.io.IOException
import logs.LogTags
import okhttp3.Interceptor
import okhttp3.Response
import params.CommonQueryParamsProvider

/**
 * Common query parameters interceptor
 *
 */
class QueryParamsInterceptor(
    private val commonQueryParamsProvider: CommonQueryParamsProvider
) : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        if (originalRequest.url.host != "localhost") {
            return chain.proceed(originalRequest)
        }
        val urlBuilder = originalRequest.url.newBuilder()
        // On the /rest/sC/v1 path the "u" key is removed from the map first, so that endpoint gets
        // every common parameter except it.
        val params = if (originalRequest.url.encodedPath == "/rest/sC/v1") {
            commonQueryParamsProvider.params - "u"
        } else {
            commonQueryParamsProvider.params
        }
        itemLogger(LogTags.debugLog, "core").d("QueryParams: $params")

        params.forEach {
            urlBuilder.addQueryParameter(it.key, it.value.toString())
        }

        val newUrl = urlBuilder.build()

        val requestBuilder = originalRequest.newBuilder().url(newUrl)

        return chain.proceed(requestBuilder.build())
    }
}
