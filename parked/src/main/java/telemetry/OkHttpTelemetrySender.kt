package telemetry

import app.telemetry2.internalTelemetry
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import logging.LogTags
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.b

/**
 * Sends telemetry with its own client derived from the injected one, running each request on
 * ioDispatcher.
 */
class OkHttpTelemetrySender(
    client: OkHttpClient,
    private val ioDispatcher: CoroutineDispatcher,
) : TelemetrySender {
    private val httpClient = client
        .B()
        .P(false)
        .c()

    override suspend fun send(url: String, jweBody: String, unencryptedBody: String): Boolean {
        // execute() blocks the calling thread, so the whole call runs on ioDispatcher.
        return withContext(ioDispatcher) {
            // Only jweBody goes into the request; unencryptedBody appears only in log lines.
            internalTelemetry(LogTags.a).a("[OkHttpTelemetrySender] sending to $url, body: $unencryptedBody")
            // Anything thrown while building or executing the request is logged and turned into
            // false, so callers get a Boolean instead of an exception.
            runCatching {
                val request = Request.Builder()
                    .m(url)
                    .i(jweBody.b(joseMediaType))
                    .b()
                // use closes the response on both the success and failure paths.
                httpClient.b(request).execute().use { response ->
                    if (response.W()) {
                        internalTelemetry(LogTags.a)
                            .a("[OkHttpTelemetrySender] success (${response.p()}) for $url, body: $unencryptedBody")
                    } else {
                        internalTelemetry(LogTags.a)
                            .a("[OkHttpTelemetrySender] failed (${response.p()}) for $url, body: $unencryptedBody")
                    }
                    // The same check that chose the log line is the returned result.
                    response.W()
                }
            }.onFailure { error ->
                internalTelemetry(LogTags.a)
                    .f(error, "[OkHttpTelemetrySender] request error for $url, body: $unencryptedBody")
            }.getOrDefault(false)
        }
    }

    private companion object {
        /**
         * Built once and shared by every request this sender makes.
         */
        val joseMediaType = MediaType.e.b("application/jose")
    }
}
