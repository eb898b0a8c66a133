/*
 * Fetches an InventoryConfig over HTTP, retries failures that are marked retryable, and publishes
 * Loaded or Failed events on configState. Callers of fetchConfig that arrive while a fetch is
 * running share one in-flight Deferred, which is created under a mutex and cleared when it
 * completes. fetchConfigInternal checks the host, triggers discovery, and then calls singleAttempt
 * in a loop while discovery reports ready, pausing between attempts for the delay the policy
 * gives. singleAttempt maps HTTP and transport exceptions to SdkError codes that shouldRetry
 * reads. It decodes the body through parseConfig, which also stamps version fields; parse does the
 * same decoding for a JSON string the caller already holds.
 */
package config

import androidx.annotation.RestrictTo
import app.discovery.ServiceDiscovery
import app.discovery.ServiceHosts
import app.environment.EnvironmentInfo
import app.errors.ConfigErrorCode
import app.errors.Result
import app.errors.SdkError
import app.json.Json
import app.log.LogTags
import app.logging.componentLogger
import app.logging.itemLogger
import app.service.HttpException
import app.service.HttpMethod
import app.service.NetworkClient
import com.elvelin.inventory.navidad.core.common.toContextMap
import com.elvelin.inventory.navidad.o7.config.InventoryConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.Buffer
import okio.buffer
import okio.source
import java.io.IOException

/**
 * Fetches [InventoryConfig] from the host backend, gated by [ServiceDiscovery].
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal class ConfigFetcherImpl(
    private val networking: NetworkClient,
    private val environmentInfo: EnvironmentInfo,
    private val serviceDiscovery: ServiceDiscovery
) : ConfigFetcher {

    companion object {
        /**
         * parseConfig writes this value onto every decoded config.
         */
        private const val NAVIDAD_VERSION = "3.2.1"
    }

    /**
     * Fetches run in this scope, not in the caller's, so cancelling one caller's await leaves the
     * shared fetch running. SupervisorJob keeps one failed async from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Guards only the creation of inFlight; the fast-path read in fetchConfig skips it.
     */
    private val mutex = Mutex()
    /**
     * Volatile so the lock-free read in fetchConfig sees writes made on other threads.
     */
    @Volatile
    private var inFlight: Deferred<Result<InventoryConfig>>? = null
    private val headers = mapOf(
        "Accept" to "application/json",
        "Content-Type" to "application/json"
    )
    /**
     * Query parameter name under which singleAttempt sends the variant.
     */
    private val variantKey = "v"

    // Replays the latest event to collectors that subscribe after a fetch.
    override val configState = MutableSharedFlow<ConfigFetcher.ConfigEvent>(
        replay = 1,
        extraBufferCapacity = 3
    )

    /**
     * Returns the result of the running fetch, or starts one, and suspends until it completes.
     */
    override suspend fun fetchConfig(policy: ConfigFetcher.FetchPolicy, variant: String?): Result<InventoryConfig> {
        errorLogger().debug("ConfigFetcher - fetchConfig - Entry")
        val existing = inFlight
        // A joined fetch was started with another call's policy and variant, so this caller's
        // arguments are ignored.
        if (existing != null) {
            val result = existing.await()
            errorLogger().debug("ConfigFetcher - fetchConfig - joined inFlight result: $result - Exit")
            return result
        }
        val deferred = mutex.withLock {
            // Checked again under the lock: two callers can both miss on the fast path, and only
            // the first one may start a fetch.
            inFlight ?: scope.async {
                fetchConfigInternal(policy, variant)
            }.also { newDeferred ->
                inFlight = newDeferred
                // Clearing on completion means results are not cached, and the next call starts a
                // new fetch.
                newDeferred.invokeOnCompletion { 
                    inFlight = null
                }
            }
        }
        val result = deferred.await()
        errorLogger().debug("ConfigFetcher - fetchConfig - result: $result - Exit")
        return result
    }

    /**
     * runCatching also catches the IllegalStateException that parseConfig throws on a null decode,
     * and reports it as PARSE_FAILED with a Failed event.
     */
    override fun parse(json: String): Result<InventoryConfig> {
        return runCatching { parseConfig(json) }
            .onSuccess {
                configState.tryEmit(ConfigFetcher.ConfigEvent.Loaded)
            }
            .fold(
                onSuccess = {
                    Result.Success(it)
                },
                onFailure = {
                    errorLogger().error(
                        it
                    )
                    val error = SdkError(ConfigErrorCode.PARSE_FAILED, causeError = it)
                    configState.tryEmit(ConfigFetcher.ConfigEvent.Failed(error))
                    Result.Failure(
                        error
                    )
                }
            )
    }

    private suspend fun fetchConfigInternal(policy: ConfigFetcher.FetchPolicy, variant: String?): Result<InventoryConfig> {
        val hostDetails = ServiceHosts.hostUrl()
        // An empty host fails at once with INVALID_HOST_URL, without discovery and without
        // emitting an event.
        if (hostDetails.isEmpty()) {
            return Result.Failure(SdkError(ConfigErrorCode.INVALID_HOST_URL))
        }
        serviceDiscovery.discover()
        // Returned unchanged if discovery is not ready at the first check, so no request is made
        // at all.
        var lastResult: Result<InventoryConfig> = Result.Failure(SdkError(ConfigErrorCode.FETCH_TIMEOUT))
        // Retries while the failure is retryable and discovery still reports ready.
        while (serviceDiscovery.isReady()) {
            val attemptOutcome = singleAttempt(variant)
            lastResult = attemptOutcome
            // A success ends the loop at once; only a Failure goes on to the retry check.
            val failure = attemptOutcome as? Result.Failure ?: return lastResult
            if (!shouldRetry(failure.error)) return lastResult
            // For example, a 503 is retried after this delay, while a 404 stops the loop as
            // APP_KEY_MISMATCH.
            delay(policy.retryDelayMillis())
        }
        return lastResult
    }

    private suspend fun singleAttempt(variant: String?): Result<InventoryConfig> {
        // When variant is null, the query map stays empty and no parameter is sent.
        val queryMap: MutableMap<String, String> = mutableMapOf()
        if (variant != null) {
            queryMap[variantKey] = variant
        }
        val response = runCatching {
            networking.request(
                HttpMethod.GET,
                "/rest/sC/v1",
                queryParams = queryMap,
                headers = headers
            )
        }
        val failure = response.exceptionOrNull()
        if (failure is HttpException) {
            val httpContext = toContextMap(
                "httpCode" to failure.code.toString(),
                "httpMessage" to failure.message
            )
            // Any 4xx other than a retryable status maps to APP_KEY_MISMATCH, which shouldRetry
            // never retries; other codes keep httpCode in context for the retry check.
            val httpError = if (failure.code.isClientError() && !failure.code.isRetryableStatus()) {
                infoLogger().warn(
                    "Config fetch failed: appKey rejected by backend (APP_KEY_MISMATCH). Verify SDK appKey matches this app/environment."
                )
                SdkError(ConfigErrorCode.APP_KEY_MISMATCH, context = httpContext)
            } else {
                SdkError(ConfigErrorCode.FETCH_HTTP_ERROR, context = httpContext)
            }
            configState.tryEmit(ConfigFetcher.ConfigEvent.Failed(httpError))
            return Result.Failure(httpError)
        }
        // Errors that are not HTTP errors, such as timeouts and DNS or connect failures, go
        // through mapFailure, which classifies them.
        if (failure != null) {
            val mapped = mapFailure(failure)
            configState.tryEmit(ConfigFetcher.ConfigEvent.Failed(mapped.error))
            return mapped
        }

        // use closes the stream after it is read, on success and on failure. getOrThrow cannot
        // throw here because failure was null.
        val result = response.getOrThrow().use { inputStream ->
            runCatching {
                // Reads the whole body into memory as UTF-8 before parsing.
                val rawJson = inputStream.source().buffer().readUtf8()
                onRawBody(rawJson)
                parseConfig(rawJson)
            }.fold(
                onSuccess = { Result.Success(it) },
                onFailure = {
                    errorLogger().error(it)
                    Result.Failure(SdkError(ConfigErrorCode.PARSE_FAILED, causeError = it))
                }
            )
        }

        if (result is Result.Success) {
            infoLogger().info("Sirius config fetched.")
        } else {
            infoLogger().info("Sirius config fetch failed.")
        }
        // One event is emitted for each attempt, so a fetch that is retried can emit several
        // Failed events before the final result. tryEmit does not suspend and can drop an event
        // when slow collectors fill the buffer.
        when (result) {
            is Result.Success -> configState.tryEmit(ConfigFetcher.ConfigEvent.Loaded)
            is Result.Failure -> configState.tryEmit(ConfigFetcher.ConfigEvent.Failed(result.error))
        }

        return result
    }

    private fun Int.isClientError(): Boolean = this in 400..499

    /**
     * Only transport failures, plus HTTP errors with a retryable status, keep the retry loop in
     * fetchConfigInternal going.
     */
    private fun shouldRetry(error: SdkError): Boolean {
        return when (error.code) {
            ConfigErrorCode.FETCH_TIMEOUT,
            ConfigErrorCode.FETCH_FAILED_IO,
            ConfigErrorCode.FETCH_FAILED_UNKNOWN,
            ConfigErrorCode.NO_NETWORK -> true
            ConfigErrorCode.FETCH_HTTP_ERROR -> {
                // httpCode is stored as a string in singleAttempt. If it is missing or not
                // numeric, the parse yields null and the error is not retried.
                val httpCode = error.context["httpCode"]?.toIntOrNull()
                httpCode != null && httpCode.isRetryableStatus()
            }
            else -> false
        }
    }

    private fun Int.isRetryableStatus(): Boolean {
        // Covers 429, 425 and every 5xx status.
        return this == 429 || this == 425 || this in 500..599
    }

    // No-op hook for the raw response body.
    private fun onRawBody(rawJson: String) {
        return
    }

    private fun errorLogger() = kotlin.run {
        return@run LogTags.itemLogger("conf")
    }

    private fun infoLogger() = kotlin.run {
        return@run LogTags.componentLogger("conf")
    }

    private fun mapFailure(throwable: Throwable): Result.Failure {
        // The order of the cases matters. SocketTimeoutException is an InterruptedIOException, and
        // UnknownHostException and ConnectException are IOExceptions, so the IOException branch
        // would catch them all if it came first.
        return when (throwable) {
            is java.net.SocketTimeoutException -> Result.Failure(SdkError(ConfigErrorCode.FETCH_TIMEOUT))
            is java.net.UnknownHostException -> Result.Failure(SdkError(ConfigErrorCode.NO_NETWORK))
            is java.net.ConnectException -> Result.Failure(SdkError(ConfigErrorCode.NO_NETWORK))
            is java.io.InterruptedIOException,
            is java.io.IOException -> Result.Failure(SdkError(ConfigErrorCode.FETCH_FAILED_IO, causeError = throwable))
            else -> Result.Failure(SdkError(ConfigErrorCode.FETCH_FAILED_UNKNOWN, causeError = throwable))
        }
    }

    @Throws(IOException::class)
    private fun parseConfig(json: String): InventoryConfig {
        // Decodes from an okio Buffer. A null result becomes an IllegalStateException through
        // error().
        val decoded = Json.parser()
            .decode(InventoryConfig::class.java, Buffer().writeUtf8(json))
            ?: error("InventoryConfig decoded to null")
        // Set after decoding, so any values the JSON carried for these fields are overwritten.
        decoded.navidadVersion = NAVIDAD_VERSION
        decoded.appVersion = environmentInfo.appVersion()
        return decoded
    }
}
