package net.quameren

import app.logging.collectionLogger
import network.baseurl.BaseUrlCursor
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException
import timber.log.Timber

internal class ConfigUrlInterceptor(
    private val serviceDiscovery: BaseUrlCursor
) : Interceptor {

    @Suppress("SameParameterValue")
    companion object {
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Only localhost placeholder requests are pointed at the current base URL.
        if (request.url.host != "localhost") {
            return chain.proceed(request)
        }

        val baseUrlStr = serviceDiscovery.current

        var baseUrl: HttpUrl
        // Rethrown as IOException so the failure reaches the caller through the call's normal
        // error path.
        try {
            baseUrl = baseUrlStr.toHttpUrl()
        } catch (e: IllegalArgumentException) {
            throw IOException("Invalid host URL: $baseUrlStr", e)
        }

        // Scheme and host come from the base URL; query parameters also stay as sent.
        val newUrl = request.url.newBuilder()
            .scheme(baseUrl.scheme)
            .host(baseUrl.host)
            // keep original port & path
            .build()

        Timber.collectionLogger("config").debug("Config fetch url: $newUrl")

        val newRequest = request.newBuilder()
            .url(newUrl)
            .build()

        return chain.proceed(newRequest)
    }
}
