/*
 * Contract for storing one InventoryConfig and reading it back, possibly absent.
 */
package storage

import com.elvelin.inventory.navidad.o7.config.InventoryConfig

internal interface ConfigPersistence {
    fun save(config: InventoryConfig)

    fun load(): InventoryConfig?
}
