/*
 * Sends telemetry as a POST with an application/jose body and returns whether the server replied
 * with a 2xx status. The call runs on the injected dispatcher because execute blocks. Exceptions
 * are logged and become false, so callers only ever get a Boolean. The unencrypted body is only
 * written to debug and error logs and is never sent.
 */
package telemetry

import app.telemetry2.internalTelemetry
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber

class OkHttpTelemetrySender(
    client: OkHttpClient,
    private val ioDispatcher: CoroutineDispatcher,
) : TelemetrySender {
    /**
     * newBuilder keeps the caller's client settings, and redirects are turned off only in this
     * copy. A 3xx reply therefore counts as a failure.
     */
    private val httpClient = client
        .newBuilder()
        .followRedirects(false)
        .build()

    override suspend fun send(url: String, jweBody: String, unencryptedBody: String): Boolean {
        return withContext(ioDispatcher) {
            Timber.internalTelemetry().debug("[OkHttpTelemetrySender] sending to $url, body: $unencryptedBody")
            runCatching {
                val request = Request.Builder()
                    .url(url)
                    .post(jweBody.toRequestBody(joseMediaType))
                    .build()
                // use closes the response after the status has been read.
                httpClient.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        Timber.internalTelemetry()
                            .debug("[OkHttpTelemetrySender] success (${response.code}) for $url, body: $unencryptedBody")
                    } else {
                        Timber.internalTelemetry()
                            .debug("[OkHttpTelemetrySender] failed (${response.code}) for $url, body: $unencryptedBody")
                    }
                    // For example, status 204 gives true, while 302 or 500 gives false.
                    response.isSuccessful
                }
            }.onFailure { error ->
                Timber.internalTelemetry()
                    .error(error, "[OkHttpTelemetrySender] request error for $url, body: $unencryptedBody")
            }.getOrDefault(false)
        }
    }

    private companion object {
        val joseMediaType = "application/jose".toMediaType()
    }
}
