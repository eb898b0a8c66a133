package app.config.fetch

import app.errors.Result
import app.errors.SdkError
import com.elvelin.inventory.navidad.o7.config.InventoryConfig
import kotlinx.coroutines.flow.SharedFlow

/**
 * Fetches the inventory config from the host URLs and parses config JSON.
 */
internal interface ConfigFetcher {
    val events: SharedFlow<FetchState>

    fun states(): SharedFlow<FetchState> = events

    suspend fun fetchConfig(policy: RetryPolicy, variant: String?): Result<InventoryConfig>

    fun parseConfigJson(json: String): Result<InventoryConfig>

    suspend fun fetch(variant: String?): Result<InventoryConfig> = fetchConfig(RetryPolicy(), variant)

    fun parseStaticConfig(json: String): Result<InventoryConfig> = parseConfigJson(json)

    /** Fixed delay before each retry on the next host URL. */
    data class RetryPolicy(val delayMillis: Long = 1_000L)

    sealed interface FetchState {
        data object Success : FetchState
        data class Failed(val error: SdkError) : FetchState
    }
}
