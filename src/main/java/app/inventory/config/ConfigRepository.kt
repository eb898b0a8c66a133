/*
 * Contract for fetching app config from a remote or cached source and for publishing the current
 * config and its ConfigState as StateFlows that callers can observe.
 */
package app.inventory.config

import app.errors.Result
import com.elvelin.inventory.navidad.o7.config.InventoryConfig
import kotlinx.coroutines.flow.StateFlow

/**
 * Repository for app config.
 */
interface ConfigRepository {
    val configFlow: StateFlow<InventoryConfig?>
    val stateFlow: StateFlow<ConfigState>

    /**
     * Sets the source of config.
     */
    fun updateSource(source: ConfigInput)

    suspend fun fetchRemoteConfig(): Result<InventoryConfig>

    suspend fun fetchCachedConfig(): Result<InventoryConfig>
}
