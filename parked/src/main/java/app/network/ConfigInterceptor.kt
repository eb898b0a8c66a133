/*
 * Redirects requests aimed at localhost to the host found by service discovery. Requests to any
 * other host pass through untouched.
 */
package app.network

import app.logging.componentLogger
import discovery.ServiceDiscovery
import java.io.IOException
import logs.LogTags
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * Dynamically update base URL of localhost requests with the discovered host
 *
 */
class ConfigInterceptor(private val serviceDiscovery: ServiceDiscovery) : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        if (originalRequest.url.host != "localhost") {
            return chain.proceed(originalRequest)
        }
        val hostUrlString = serviceDiscovery.url
        // A malformed discovered URL is rethrown as IOException, so it reaches the caller as a
        // failed call like other network errors.
        val hostUrl = try {
            hostUrlString.toHttpUrl()
        } catch (e: IllegalArgumentException) {
            throw IOException("Invalid host URL: $hostUrlString", e)
        }
        val newHttpUrl: HttpUrl = originalRequest.url.newBuilder()
            .scheme(hostUrl.scheme)
            .host(hostUrl.host)
            .build()
        componentLogger(LogTags.debugLog, "config").d("Config fetch url: $newHttpUrl")

        val newRequest: Request = originalRequest.newBuilder()
            .url(newHttpUrl)
            .build()

        return chain.proceed(newRequest)
    }

    companion object
}
