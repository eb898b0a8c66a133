/*
 * Filters an adapter once its storage count reaches the cap: count 3 with cap 3 is filtered, and
 * count 2 is not.
 */
package adapter.filters

import adapter.filter.AdapterFilterContext
import com.elvelin.inventory.navidad.core.common.AdapterFilterType

class StorageFilter : AdapterFilter {

    override val filter = AdapterFilterType.STORAGE_FILTER

    override val reason = "already-in-storage"

    override fun shouldFilter(adapterFilterContext: AdapterFilterContext): Boolean {
        return adapterFilterContext.storageCount >= adapterFilterContext.storageCap
    }
}
