/*
 * Filters an adapter when its request context carries no header-bidding bids.
 */
package norbedex

import androidx.annotation.RestrictTo
import ads.selection.AdRequestContext
import com.elvelin.inventory.navidad.core.common.NorbeDex
import filtercontext.AdSettings

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal class HbDataFilter(
    private val requestContext: AdRequestContext?,
) : AdapterFilter {
    private val filterType = NorbeDex.HB_DATA_FILTER

    private val reason = "hb-data-not-loaded"

    /**
     * True when the context is null, its bids are null, or the bids collection is empty.
     */
    override fun isFiltered(adapterFilterContext: AdSettings): Boolean = requestContext?.bids.isNullOrEmpty()

    override fun getFilterType(): NorbeDex = filterType

    override fun getReason(): String = reason
}
