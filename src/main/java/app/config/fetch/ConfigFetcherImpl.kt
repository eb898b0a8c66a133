/*
 * Fetches the inventory config over HTTP, decodes it from JSON and reports each outcome on a
 * replaying event flow. fetchConfig shares one in-flight fetch among concurrent callers. It starts
 * the fetch under a mutex in its own IO scope. fetchConfigInternal walks the base-URL cursor and
 * retries with a fixed delay while shouldRetry accepts the error. singleAttempt turns each network
 * or parse outcome into a Result with a ConfigError code.
 */
package app.config.fetch

import ads.runtime.HttpMethod
import ads.runtime.NetworkStatusException
import ads.runtime.NetworkingService
import app.device.AdvertisingInfoProvider
import app.errors.ConfigError
import app.errors.Result
import app.errors.SdkError
import app.logging.collectionLogger
import app.logging.inventoryLogger
import com.elvelin.inventory.navidad.core.common.mapOfNonNull
import com.elvelin.inventory.navidad.o7.config.InventoryConfig
import felis.support.EmptyInputStream
import json.adapters.MoshiHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber
import network.baseurl.BaseUrlCursor
import network.baseurl.BaseUrlStore
import okio.Buffer
import okio.buffer
import okio.source
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

internal class ConfigFetcherImpl(
    private val networking: NetworkingService,
    private val environmentInfo: AdvertisingInfoProvider,
    private val serviceDiscovery: BaseUrlCursor,
) : ConfigFetcher {

    /**
     * SupervisorJob keeps a failed fetch from cancelling the scope, so later fetches can still be
     * launched in it; jobs here also outlive a cancelled caller.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val mutex = Mutex()

    /**
     * Read outside the mutex on the fast path of fetchConfig, so writes must be visible across
     * threads.
     */
    @Volatile
    private var inFlight: Deferred<Result<InventoryConfig>>? = null

    private val headers: Map<String, String> =
        mapOf(
            HEADER_ACCEPT to HEADER_APPLICATION_JSON,
            HEADER_CONTENT_TYPE to HEADER_APPLICATION_JSON,
        )

    private val vKey = "v"

    /**
     * replay = 1 lets a late subscriber see the last state. tryEmit never suspends, and it returns
     * false once the replay slot and the three extra slots are all held by slow subscribers.
     */
    override val events = MutableSharedFlow<ConfigFetcher.FetchState>(
        replay = 1,
        extraBufferCapacity = 3,
    )

    private val logger
        get() = Timber.inventoryLogger("conf")

    private val statusLogger
        get() = Timber.collectionLogger("conf")

    /**
     * Fills in the two version fields after decoding, so every InventoryConfig from this class
     * carries them; a null decode becomes an IllegalStateException that callers catch.
     */
    private fun parseConfig(json: String): InventoryConfig =
        MoshiHolder.converter.fromJsonSource(InventoryConfig::class.java, Buffer().writeUtf8(json))
            ?.apply {
                navidadVersion = "3.2.4"
                appVersion = environmentInfo.versionName
            }
            ?: error("InventoryConfig decoded to null")

    private fun logRawBody(
        body: String,
    ) {
        // Intentionally empty.
    }

    /**
     * Parses JSON passed in directly, without the network, and emits Success or Failed just as a
     * fetched body would.
     */
    override fun parseConfigJson(json: String): Result<InventoryConfig> =
        runCatching { parseConfig(json) }
            .fold(
                onSuccess = {
                    events.tryEmit(ConfigFetcher.FetchState.Success)

                    Result.Success(it)
                },
                onFailure = {
                    logger.error(it)

                    val error =
                        SdkError(
                            code = ConfigError.PARSE_FAILED,

                            throwable = it,
                        )

                    events.tryEmit(ConfigFetcher.FetchState.Failed(error))

                    Result.Failure(error)
                },
            )

    private fun isClientError(code: Int) = code in 400..499

    /**
     * For example, 429 and 503 are retryable, while 404 and 403 are not.
     */
    private fun isRetryableStatus(code: Int) = code == 429 || code == 425 || code in 500..599

    /**
     * For HTTP errors the status is read back from the "httpCode" context string set in
     * singleAttempt. A missing or non-numeric value counts as not retryable.
     */
    private fun shouldRetry(error: SdkError): Boolean {

        val code = error.code

        return code == ConfigError.FETCH_TIMEOUT

            || code == ConfigError.FETCH_FAILED_IO

            || code == ConfigError.FETCH_FAILED_UNKNOWN

            || code == ConfigError.NO_NETWORK

            || (
                    code == ConfigError.FETCH_HTTP_ERROR

                    && error.context["httpCode"]?.toIntOrNull()
                        ?.let(::isRetryableStatus) == true
                )
    }

    /**
     * Branch order matters: SocketTimeoutException, UnknownHostException and ConnectException all
     * extend IOException, so they must be matched before the generic IO branch.
     */
    private fun toFetchFailure(e: Throwable): Result.Failure =
        when (e) {

            is SocketTimeoutException ->

                Result.Failure(
                    SdkError(
                        code = ConfigError.FETCH_TIMEOUT
                    )
                )

            is UnknownHostException,

            is ConnectException ->

                Result.Failure(
                    SdkError(
                        code = ConfigError.NO_NETWORK
                    )
                )

            is InterruptedIOException,

            is IOException ->

                Result.Failure(
                    SdkError(
                        code = ConfigError.FETCH_FAILED_IO,
                        throwable = e,
                    )
                )

            else ->

                Result.Failure(
                    SdkError(
                        code = ConfigError.FETCH_FAILED_UNKNOWN,
                        throwable = e,
                    )
                )
        }

    private suspend fun singleAttempt(
        variant: String?,
    ): Result<InventoryConfig> {

        // The vKey parameter is sent only when a variant is given; otherwise the query is empty.
        val query =
            buildMap<String, String> {
                variant?.let { put(vKey, it) }
            }

        val response =
            try {

                networking.fetch(
                    type = HttpMethod.GET,
                    url = CONFIG_PATH,

                    headers = headers,

                    queryParams = query,
                )

            } catch (
                e: NetworkStatusException,
            ) {

                // mapOfNonNull drops a null exception message, so "httpMessage" may be absent
                // while "httpCode" is always present.
                val context =
                    mapOfNonNull(
                        "httpCode" to e.getStatusCode().toString(),
                        "httpMessage" to e.message,
                    )

                // Every 4xx status not accepted by isRetryableStatus, such as 403, is reported as
                // APP_KEY_MISMATCH and is therefore not retried.
                val error =
                    if (isClientError(e.getStatusCode()) && !isRetryableStatus(e.getStatusCode())) {
                        statusLogger.warn("Config fetch failed: appKey rejected by backend (APP_KEY_MISMATCH). Verify SDK appKey matches this app/environment.")

                        SdkError(
                            code = ConfigError.APP_KEY_MISMATCH,
                            context = context,
                        )
                    } else {
                        SdkError(
                            code = ConfigError.FETCH_HTTP_ERROR,
                            context = context,
                        )
                    }

                // The early returns below skip the emission at the end of the method, so each
                // failure path emits its own Failed state.
                events.tryEmit(
                    ConfigFetcher.FetchState.Failed(error)
                )

                return Result.Failure(error)

            } catch (
                e: Throwable,
            ) {

                return toFetchFailure(e).also {

                    events.tryEmit(
                        ConfigFetcher.FetchState.Failed(it.error)
                    )
                }
            }

        // A null response is replaced by an empty stream, so it goes through the same
        // read-and-parse path, and use closes the stream in every case.
        val result: Result<InventoryConfig> =
            (response ?: EmptyInputStream()).use { input ->
                runCatching {
                    val body = input.source().buffer().readUtf8()
                    logRawBody(body)
                    parseConfig(body)
                }.fold(
                    onSuccess = { Result.Success(it) },
                    onFailure = {
                        logger.error(it)

                        Result.Failure(
                            SdkError(
                                code = ConfigError.PARSE_FAILED,

                                throwable = it,
                            )
                        )
                    },
                )
            }

        return result.also {

            when (it) {
                is Result.Success -> statusLogger.info("Sirius config fetched.")

                is Result.Failure -> statusLogger.info("Sirius config fetch failed.")

            }

            // With retries, subscribers can see several Failed states before the final outcome,
            // since each attempt emits one.
            when (it) {
                is Result.Success -> events.tryEmit(ConfigFetcher.FetchState.Success)

                is Result.Failure -> events.tryEmit(ConfigFetcher.FetchState.Failed(it.error))
            }
        }
    }

    /**
     * Every call starts from the first URL because the cursor is reset. The number of attempts is
     * limited only by how many times advance() returns true, with policy.delayMillis between
     * attempts.
     */
    private suspend fun fetchConfigInternal(
        policy: ConfigFetcher.RetryPolicy,
        variant: String?,
    ): Result<InventoryConfig> {

        val orderedUrls =
            BaseUrlStore.getUrls()

        if (orderedUrls.isEmpty()) {

            return Result.Failure(
                SdkError(
                    code = ConfigError.INVALID_HOST_URL,
                )
            )
        }

        serviceDiscovery.reset()

        // Returned unchanged only when the cursor offers no first URL, so that case reports
        // FETCH_TIMEOUT without any request.
        var attempt: Result<InventoryConfig> = Result.Failure(
            SdkError(
                code = ConfigError.FETCH_TIMEOUT
            )
        )

        if (!serviceDiscovery.advance()) {

            return attempt
        }

        attempt = singleAttempt(variant)

        // Example: a 503 yields FETCH_HTTP_ERROR with httpCode "503", so it is retried after the
        // delay. A 403 yields APP_KEY_MISMATCH and ends the loop at once.
        while (attempt is Result.Failure && shouldRetry(attempt.error)) {

            delay(policy.delayMillis)

            if (!serviceDiscovery.advance()) {

                return attempt
            }

            attempt = singleAttempt(variant)
        }

        return attempt
    }

    /**
     * Runs on completion of the shared job, whether it succeeded, failed or was cancelled, so the
     * next fetchConfig starts a new fetch.
     */
    private fun clearInFlight(cause: Throwable?) {

        inFlight = null
    }

    override suspend fun fetchConfig(
        policy: ConfigFetcher.RetryPolicy,
        variant: String?,
    ): Result<InventoryConfig> {
        logger.debug("ConfigFetcher - fetchConfig - Entry")

        // Fast path without the lock: a caller arriving during a fetch gets that fetch's result,
        // even if its own policy and variant differ.
        inFlight?.let {

            return it.await().also { joined ->
                logger.debug("ConfigFetcher - fetchConfig - joined inFlight result: $joined - Exit")
            }
        }

        val job =
            mutex.withLock {
                // Re-checked under the lock, so two callers that both saw null on the fast path
                // create only one job.
                inFlight ?: run {
                    val newJob =
                        scope.async {
                            fetchConfigInternal(
                                policy,
                                variant,
                            )
                        }

                    inFlight = newJob

                    // Registered after assignment, so the completion handler's null write comes
                    // after this store even if the job has already finished.
                    newJob.invokeOnCompletion(::clearInFlight)

                    newJob
                }
            }

        return job.await().also {
            logger.debug("ConfigFetcher - fetchConfig - result: $it - Exit")
        }
    }

    companion object {

        private const val HEADER_ACCEPT = "Accept"

        private const val HEADER_CONTENT_TYPE = "Content-Type"

        private const val HEADER_APPLICATION_JSON = "application/json"

        private const val CONFIG_PATH = "/rest/sC/v1"
    }
}
