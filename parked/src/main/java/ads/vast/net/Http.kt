package ads.vast.net

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.seconds
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import ti.h1_2
import ti.i_2

object Http {
    /**
     * 10 seconds is 10000 ms, used for each of the three timeout settings below.
     */
    private val timeoutMillis: Long = 10.seconds.inWholeMilliseconds
    /**
     * The client and its dispatcher are built only on first use, then shared by every request.
     */
    private val client: Lazy<OkHttpClient> = lazy {
        createClient()
    }

    private fun createClient(): OkHttpClient {
        return OkHttpClient
            .Builder()
            .g(true)
            .h(true)
            .e(timeoutMillis, TimeUnit.MILLISECONDS)
            .R(timeoutMillis, TimeUnit.MILLISECONDS)
            .O(timeoutMillis, TimeUnit.MILLISECONDS)
            .dispatcher(Dispatcher(DispatcherExecutor(h1_2.b())))
            .c()
    }

    @JvmStatic
    @Throws(IOException::class, IllegalStateException::class, IllegalArgumentException::class)
    fun fetchUrl(url: String, userAgent: String?) {
        // The outcome is discarded, but the request is still enqueued and sent.
        fetchUrlWithCallbacks(url, userAgent, ::ignoreSuccess, ::ignoreError)
    }

    @JvmStatic
    @Throws(IOException::class, IllegalStateException::class, IllegalArgumentException::class)
    fun fetchUrlWithCallbacks(
        url: String,
        userAgent: String?,
        onSuccess: (body: String) -> Unit,
        onError: (errorMessage: String) -> Unit,
    ) {
        val requestBuilder: Request.Builder = Request
            .Builder()
            .m(url)
            .d()

        // A null user agent leaves that header unset.
        if (userAgent != null) {
            requestBuilder.a("User-Agent", userAgent)
        }

        val request = requestBuilder
            .a("Accept", "*/*")
            .b()

        getClient()
            .newCall(request)
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // A failure without a message is reported with an empty string.
                    onError.invoke(e.message ?: "")
                }

                override fun onResponse(call: Call, response: Response) {
                    // takeIf discards the read value unless p() is 200, so every other value,
                    // including other 2xx, reaches onError.
                    val responseBody = response.d()?.string()
                        .takeIf {
                            response.p() == 200
                        }
                    if (responseBody != null) {
                        onSuccess.invoke(responseBody)
                    } else {
                        onError.invoke("Response code is ${response.p()}")
                    }
                }
            })
    }

    @Suppress("unused")
    private fun ignoreSuccess(ignored: String) {}

    @Suppress("unused")
    private fun ignoreError(ignored: String) {}

    @JvmStatic
    fun getClient(): OkHttpClient {
        return client.value
    }

    @JvmStatic
    @Throws(IOException::class)
    suspend fun makeGetRequest(
        url: String,
        userAgent: String?,
    ): HttpResult = i_2.g(h1_2.b()) {
        // execute() blocks and its IOException propagates to the caller instead of becoming a
        // result.
        val response = getClient().newCall(
            Request
                .Builder()
                .m(url)
                .d()
                .apply {
                    if (userAgent != null) {
                        a("User-Agent", userAgent)
                    }
                }
                .a("Accept", "*/*")
                .b()
        ).execute()

        val responseCode = response.p()
        // Only 200 keeps a body; any other code yields a null body with the code still recorded.
        if (responseCode == 200) {
            HttpResult(
                body = response.d()
                    ?.string(),
                responseCode = responseCode,
            )
        } else {
            HttpResult(
                body = null,
                responseCode = responseCode,
            )
        }
    }
}
