/*
 * Contract for a check that decides whether an adapter is filtered, and reports its reason and
 * filter type.
 */
package adapter.filters

import adapter.filter.AdapterFilterContext
import com.elvelin.inventory.navidad.core.common.AdapterFilterType

interface AdapterFilter {
    fun shouldFilter(context: AdapterFilterContext): Boolean
    val reason: String?
    val filter: AdapterFilterType
}
