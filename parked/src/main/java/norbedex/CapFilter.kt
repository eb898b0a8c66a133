/*
 * Filters an adapter out once its load count has reached a positive load cap.
 */
package norbedex

import androidx.annotation.RestrictTo
import com.elvelin.inventory.navidad.core.common.NorbeDex
import filtercontext.AdSettings

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal class CapFilter : AdapterFilter {
    private val filterType = NorbeDex.HAS_CAP

    private val reason = "load-cap-reached"

    override fun isFiltered(adapterFilterContext: AdSettings): Boolean {
        val loadCount = adapterFilterContext.loadCount
        val loadCap = adapterFilterContext.loadCap

        // A cap of zero or less means no cap. Count 5 with cap 5 is filtered, and count 5 with cap
        // 0 is not.
        return (loadCount > 0) && (loadCap > 0) && (loadCount >= loadCap)
    }

    override fun getFilterType(): NorbeDex = filterType

    override fun getReason(): String = reason
}
