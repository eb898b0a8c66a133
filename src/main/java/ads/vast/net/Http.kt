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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Http {
    /**
     * 10 seconds becomes 10000, used for the connect, read and write timeouts.
     */
    private val timeoutMillis: Long = 10.seconds.inWholeMilliseconds
    /**
     * Kotlin's default lazy is synchronized, so concurrent first callers share one client.
     */
    private val client: Lazy<OkHttpClient> = lazy {
        createClient()
    }

    private fun createClient(): OkHttpClient {
        return OkHttpClient
            .Builder()
            .followRedirects(true)
            .followSslRedirects(true)
            .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            .writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            .dispatcher(Dispatcher(DispatcherExecutor(Dispatchers.IO)))
            .build()
    }

    @JvmStatic
    @Throws(IOException::class, IllegalStateException::class, IllegalArgumentException::class)
    fun fetchUrl(url: String, userAgent: String?) {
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
        // OkHttp's url() throws IllegalArgumentException for a string it can't parse as an HTTP or
        // HTTPS URL, before anything is enqueued.
        val requestBuilder: Request.Builder = Request
            .Builder()
            .url(url)
            .get()

        if (userAgent != null) {
            requestBuilder.addHeader("User-Agent", userAgent)
        }

        val request = requestBuilder
            .addHeader("Accept", "*/*")
            .build()

        getClient()
            .newCall(request)
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Failures such as timeouts or refused connections arrive here; a null message
                    // is passed on as an empty string.
                    onError.invoke(e.message ?: "")
                }

                override fun onResponse(call: Call, response: Response) {
                    // takeIf discards the read value unless the code is 200, so every other value,
                    // including other 2xx, reaches onError.
                    val responseBody = response.body?.string()
                        .takeIf {
                            response.code == 200
                        }
                    if (responseBody != null) {
                        onSuccess.invoke(responseBody)
                    } else {
                        onError.invoke("Response code is ${response.code}")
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
    ): HttpResult = withContext(Dispatchers.IO) {
        // execute() blocks this IO thread until the response headers arrive and throws IOException
        // on a network failure.
        val response = getClient().newCall(
            Request
                .Builder()
                .url(url)
                .get()
                .apply {
                    if (userAgent != null) {
                        addHeader("User-Agent", userAgent)
                    }
                }
                .addHeader("Accept", "*/*")
                .build()
        ).execute()

        val responseCode = response.code
        // Only a 200 reads the body, and string() consumes and closes it; any other code closes
        // the response here and returns a null body.
        if (responseCode == 200) {
            HttpResult(
                body = response.body
                    ?.string(),
                responseCode = responseCode,
            )
        } else {
            response.close()
            HttpResult(
                body = null,
                responseCode = responseCode,
            )
        }
    }
}
