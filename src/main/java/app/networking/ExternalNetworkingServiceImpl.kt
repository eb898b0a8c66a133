/*
 * Sends GET or POST calls through a RestApi taken from a provider on each call, running on the
 * given dispatcher, and turns the Retrofit response into a stream. fetch picks the private helper
 * by method, then either throws HttpException for an unsuccessful status or returns the body's
 * stream.
 */
package app.networking

import app.networking.ExternalNetworkingService.HttpMethod.GET
import app.networking.ExternalNetworkingService.HttpMethod.POST
import felis.support.EmptyInputStream
import java.io.InputStream
import javax.inject.Provider
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Response

internal class ExternalNetworkingServiceImpl(
    private val restApi: Provider<RestApi>,
    private val dispatcher: CoroutineDispatcher
) : ExternalNetworkingService {

    private suspend fun getRequest(
        url: String,
        jsonBody: String?,
        queryParams: Map<String, String>,
        headers: Map<String, String>
    ): Response<ResponseBody> {
        // A body passed with GET fails here with IllegalStateException before any request is made.
        check(jsonBody == null) { "Non-body HTTP method cannot contain jsonBody." }
        return restApi.get().get(url, headers, queryParams)
    }

    private suspend fun postRequest(
        url: String,
        jsonBody: String?,
        queryParams: Map<String, String>,
        headers: Map<String, String>
    ): Response<ResponseBody> {
        // A non-null body is sent as application/json; otherwise the bodyless POST endpoint is
        // used.
        return if (jsonBody != null) {
            val requestBody = jsonBody.toRequestBody("application/json".toMediaType())
            restApi.get().postWithBody(url, headers, queryParams, requestBody)
        } else {
            restApi.get().post(url, headers, queryParams)
        }
    }

    override suspend fun fetch(
        type: ExternalNetworkingService.HttpMethod,
        url: String,
        jsonBody: String?,
        queryParams: Map<String, String>,
        headers: Map<String, String>,
    ): InputStream? = withContext(dispatcher) {

        // Copies the caller's parameters into a fresh map before passing them on.
        @Suppress("NAME_SHADOWING") val queryParams = buildMap {
            putAll(queryParams)
        }

        val request = when (type) {
            GET -> getRequest(url, jsonBody, queryParams, headers)
            POST -> postRequest(url, jsonBody, queryParams, headers)
        }

        if (!request.isSuccessful) {
            // For example, a 404 whose error body is blank or absent gets the HTTP status message
            // instead.
            val message = run {

                // Try to fetch a more specific error message, if present.
                val errorMessage = request.errorBody()
                    ?.string()
                    ?.takeIf(String::isNotBlank)

                // Fallback to the actual HTTP status message.
                errorMessage ?: request.message()
            }

            throw ExternalNetworkingService.HttpException(
                statusCode = request.code(),
                message = message
            )
        }

        // A success without a body yields an empty stream, so this path does not return null.
        request.body()?.source()?.inputStream() ?: EmptyInputStream()
    }
}
