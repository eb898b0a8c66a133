/*
 * Supplies the adapter filters to apply for one adapter configuration.
 */
package mediation

import adapter.filters.AdapterFilter
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig

interface AdapterFilterSource {
    fun getFilters(config: NavidAdConfig.AdAdapterConfig): List<AdapterFilter>
}
