/*
 * Contract for saving an InventoryConfig and loading one back; load may return null.
 */
package app.config2

import androidx.annotation.RestrictTo
import com.elvelin.inventory.navidad.o7.config.InventoryConfig

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface ConfigStore {
    fun save(config: InventoryConfig)
    fun load(): InventoryConfig?
}
