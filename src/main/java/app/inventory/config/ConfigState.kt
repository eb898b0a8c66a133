/*
 * Pairs a config with its origin and provisional flag; the defaults mean no config.
 */
package app.inventory.config

import com.elvelin.inventory.navidad.o7.config.InventoryConfig

data class ConfigState(
    val config: InventoryConfig? = null,
    val source: ConfigOrigin = ConfigOrigin.NONE,
    val isProvisional: Boolean = false,
)
