/*
 * Fills in Content-Type and User-Agent on every request. Content-Type prefers the body's media
 * type, then an existing header, then application/json. User-Agent keeps any existing value,
 * falling back to the environment's user agent.
 */
package app.network

import app.environment.EnvironmentInfo
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * HTTP Header Interceptor
 *
 */
class HeaderInterceptor(private val environmentInfo: EnvironmentInfo) : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val newRequest = request.newBuilder()
            .header("Content-Type", (request.body?.contentType() ?: request.headers["Content-Type"] ?: "application/json").toString())
            .header("User-Agent", request.headers["User-Agent"] ?: environmentInfo.userAgent)
            .build()

        return chain.proceed(newRequest)
    }
}
