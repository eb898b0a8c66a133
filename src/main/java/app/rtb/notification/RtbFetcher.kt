/*
 * Handles the network side of RTB with a shared OkHttp client. Bid posting runs synchronously and
 * maps status codes to RtbResponse. Impression pings and creative downloads go through the
 * caller's TaskExecutor with a 15 second timeout, and their results come back through callbacks.
 * The class keeps no state apart from serverUrl, so one instance can serve any number of bids.
 */
package app.rtb.notification

import adformat.siriusLogger
import ads.errors.AdLoadErrorReason
import ads.errors.AdRequestError
import androidx.core.net.toUri
import app.errors.SdkError
import com.elvelin.inventory.navidad.adapters.rtb.communication.dto.RtbResponseBody
import com.elvelin.inventory.navidad.core.common.ExecutionContext
import com.elvelin.inventory.navidad.core.common.TaskCallback
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import json.adapters.MoshiHolder
import navidad.runtime.NavidadRuntime
import ads.vast.net.Http as HttpClientProvider
import ads.vast.net.UserAgent as UserAgentProvider
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Internal HTTP layer for RTB bid requests.
 *
 * Sends bid requests to [serverUrl] and makes the OkHttp calls
 * that fire the auction, download creatives, and ping impression pixels.
 *
 *  - [postBidRequest]: synchronous call to [serverUrl], returns a parsed [RtbResponse].
 *  - [sendImpression] (via [sendImpressions]): asynchronous GET of impression pixels with
 *    SDK-injected query params.
 *  - [fetchCreative]: GET of an ad markup URL, returned via [CreativeFetchCallback].
 *
 * Holds no per-bid state, all per-call context arrives as parameters.
 *
 * @property serverUrl URL that bid requests are sent to. Null or empty skips the request.
 */
class RtbFetcher(
    private val serverUrl: String?,
) {
    /**
     * Schedules one impression ping. The ExecutionContext carries the URL under key_url so that a
     * shared callback can tell which link each result belongs to.
     */
    private fun sendImpression(
        url: String,
        rtbContext: BidData,
        impressionCallback: TaskCallback<Response>,
        taskExecutorService: TaskExecutor,
    ) {
        val keyParams = HashMap<String, String>()
        keyParams["key_url"] = url
        val taskKey = ExecutionContext(keyParams)

        taskExecutorService.executeWithTimeout(
            executeTask = { executeImpression(url, rtbContext) },
            callback = impressionCallback,
            timeoutMillis = 15000,
            context = taskKey,
        )
    }

    /**
     * Runs on the executor. It adds rI (request id) and aD (ad domain) query parameters only when
     * they are non-empty; for example, a query of a=1 with request id r1 becomes a=1&rI=r1.
     */
    private fun executeImpression(
        impressionUrl: String,
        rtbContext: BidData,
    ): Response {
        val uri = impressionUrl.toUri()
        val newUrl = uri.buildUpon()
        val rtbRequestId: String? =
            rtbContext.rtbRequestId.takeIf { !it.isNullOrEmpty() }
        rtbRequestId?.let { newUrl.appendQueryParameter("rI", rtbRequestId) }
        val adDomain: String? = rtbContext.adDomain.takeIf { !it.isNullOrEmpty() }
        adDomain?.let { newUrl.appendQueryParameter("aD", adDomain) }

        val requestBuilder =
            Request.Builder()
                .url(newUrl.build().toString())
        val bidCurrency = rtbContext.bidCurrency
        if (bidCurrency != null) {
            requestBuilder.addHeader("User-Agent", bidCurrency)
        }
        val request = requestBuilder.build()
        // Blocking call whose Response goes to the impression callback; it is not closed here.
        return HttpClientProvider.getClient().newCall(request).execute()
    }

    /**
     * Returns the body text for a successful response that has a body. Otherwise it closes the
     * response and returns null, which the listener reports as a null body. Exceptions from
     * execute reach the executor's failure path.
     */
    private fun fetchCreativeBody(adUrl: String): String? {
        val request =
            Request.Builder()
                .url(adUrl)
                .build()
        val response =
            HttpClientProvider.getClient().newCall(request).execute()
        if (response.isSuccessful && response.body != null) {
            return response.body?.string()
        }
        response.close()
        return null
    }

    /** Sends [jsonBody] to [serverUrl], parses the response, and returns a typed [RtbResponse]. */
    fun postBidRequest(jsonBody: String): RtbResponse {
        // A null or empty URL returns an OTHER error without touching the network.
        val requestUrl = serverUrl
        if (requestUrl.isNullOrEmpty()) {
            return RtbResponse(
                error =
                    AdRequestError(
                        AdLoadErrorReason.OTHER,
                        "Fetch cannot be invoked since URL is null",
                    ),
            )
        }
        val rtbMediaType: MediaType? = "application/json".toMediaTypeOrNull()
        val requestBody: RequestBody = jsonBody.toRequestBody(rtbMediaType)
        siriusLogger.debug("[RTB] Calling url $serverUrl")
        val request =
            Request.Builder()
                .url(requestUrl)
                .post(requestBody)
                .addHeader("User-Agent", UserAgentProvider.getUserAgent(NavidadRuntime.appContext))
                .addHeader("Accept", "application/json")
                .addHeader("Content-Type", "application/json")
                .build()
        val response: Response
        try {
            // Any throwable from execute, such as a connection failure or timeout, gets the same
            // generic message, and the exception itself is dropped.
            response = HttpClientProvider.getClient().newCall(request).execute()
        } catch (e: Throwable) {
            return RtbResponse(
                error =
                    AdRequestError(
                        AdLoadErrorReason.OTHER,
                        "Endpoints did not return 2xx response.",
                        null,
                        null,
                    ),
            )
        }
        // Only 200 is parsed. 204 means no fill, and every other code, including other 2xx codes,
        // is reported as OTHER.
        return when (response.code) {
            200 -> {
                siriusLogger.debug("[RTB] Response OK.")
                try {
                    // A missing body is read as an empty string. Any parse exception falls into
                    // the catch below and becomes a parsing error.
                    val responseBody = response.body?.string().orEmpty()
                    val rtbResponseBody =
                        MoshiHolder.converter.fromJson(
                            RtbResponseBody::class.java,
                            responseBody,
                        )
                    response.close()
                    RtbResponse(rtbResponseBody)
                } catch (throwable: Throwable) {
                    RtbResponse(
                        error =
                            AdRequestError(
                                AdLoadErrorReason.OTHER,
                                "Http returned correct response, but JSON parsing failed.",
                            ),
                    )
                }
            }

            // The 204 error also carries the status code as a string in its third argument.
            204 -> {
                response.close()
                RtbResponse(
                    error =
                        AdRequestError(
                            AdLoadErrorReason.NO_FILL,
                            "Http response code: 204 - no content.",
                            response.code.toString(),
                            null,
                        ),
                )
            }

            else -> {
                response.close()
                // The status code is still readable after close because it belongs to the
                // Response, not the body.
                siriusLogger.debug("[RTB] Http call to $serverUrl ended with code ${response.code}.")
                RtbResponse(
                    error = AdRequestError(AdLoadErrorReason.OTHER, "Http call ended with code ${response.code}", null, null),
                )
            }
        }
    }

    /** Fires a GET for every link in [impressionLinks]. */
    fun sendImpressions(
        impressionLinks: List<String>,
        rtbContext: BidData,
        impressionCallback: TaskCallback<Response>,
        taskExecutorService: TaskExecutor,
    ) {
        // Each link gets its own task and timeout, so the shared callback is called once per link,
        // in no fixed order; an empty list sends nothing.
        impressionLinks.forEach { link ->
            siriusLogger.debug("Impression call started for imp link: $link")
            sendImpression(link, rtbContext, impressionCallback, taskExecutorService)
        }
    }

    /** Asynchronously download the creative body from [url] and deliver it to [creativeFetchCallback]. */
    fun fetchCreative(
        url: String,
        creativeFetchCallback: CreativeFetchCallback,
        taskExecutorService: TaskExecutor,
    ) {
        // No context key is passed, so the callback cannot tell concurrent creative fetches apart.
        taskExecutorService.executeWithTimeout(
            executeTask = { fetchCreativeBody(url) },
            callback = CreativeFetchListener(creativeFetchCallback),
            timeoutMillis = 15000,
            context = null,
        )
    }

    /**
     * Maps the executor's three outcomes onto the two-method CreativeFetchCallback: a non-null
     * body means success, and a null body, cancellation or failure means error.
     */
    private class CreativeFetchListener(
        private val creativeFetchCallback: CreativeFetchCallback,
    ) : TaskCallback<String?> {
        override fun onSuccess(
            value: String?,
            task: ExecutionContext?,
        ) {
            if (value != null) {
                creativeFetchCallback.onSuccess(value)
            } else {
                creativeFetchCallback.onError("Response body is null")
            }
        }

        /**
         * Cancellation is always reported with the timeout message, whatever caused it.
         */
        override fun onCancelled(task: ExecutionContext?) {
            creativeFetchCallback.onError("Fetch timeout.")
        }

        override fun onFailure(
            error: Throwable?,
            task: ExecutionContext?,
            exitCode: SdkError?,
        ) {
            // A null throwable or null message becomes an empty error string.
            val errorMessage = error?.localizedMessage ?: ""
            creativeFetchCallback.onError(errorMessage)
        }
    }

    companion object
}
