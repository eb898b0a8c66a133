/*
 * Makes sure every request carries Content-Type and User-Agent headers before it proceeds.
 */
package net.quameren

import app.device.AdvertisingInfoProvider
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class HeaderInterceptor(private val environmentInfo: AdvertisingInfoProvider) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Content-Type prefers the body's media type, then an existing header, then
        // application/json; User-Agent keeps a caller-set value or else uses buildName; header()
        // replaces any earlier value rather than adding one.
        val newRequestBuilder: Request.Builder = request.newBuilder()
            .header(
                "Content-Type", request.body?.contentType()?.toString()
                    ?: request.headers["Content-Type"]
                    ?: "application/json"
            )
            .header("User-Agent", request.headers["User-Agent"] ?: environmentInfo.buildName)
        val newRequest: Request = newRequestBuilder.build()
        return chain.proceed(newRequest)
    }
}
