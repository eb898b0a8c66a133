/*
 * Filters the adapter when there is no request context, or when its RTB contexts are null or
 * empty.
 */
package adapter.filters

import ad.selection.AdRequestContext
import adapter.filter.AdapterFilterContext
import com.elvelin.inventory.navidad.core.common.AdapterFilterType

internal class HbDataFilter(private val requestContext: AdRequestContext?) : AdapterFilter {
    override fun shouldFilter(context: AdapterFilterContext): Boolean =
        requestContext?.rtbContexts.isNullOrEmpty()

    override val reason = "hb-data-not-loaded"
    override val filter = AdapterFilterType.HB_DATA_FILTER
}
