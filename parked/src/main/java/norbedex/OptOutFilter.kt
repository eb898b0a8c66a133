/*
 * Filters an adapter when interest-based ads are allowed for the request, so it lets adapters
 * through only when they are not allowed.
 */
package norbedex

import androidx.annotation.RestrictTo
import com.elvelin.inventory.navidad.core.common.NorbeDex
import filtercontext.AdSettings
import app.service2.AppService

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal class OptOutFilter(private val appServices: AppService) : AdapterFilter {
    private val filterType = NorbeDex.OPTOUT_FILTER

    private val reason = "optout-not-enabled"

    override fun isFiltered(adapterFilterContext: AdSettings): Boolean {
        val ibaStatus = appServices.legislationService.getIbaStatus(adapterFilterContext.requestId)

        // Uses the same status lookup as IbaFilter, but returns the result without negating it.
        return ibaStatus.isIbaAllowed
    }

    override fun getFilterType(): NorbeDex = filterType

    override fun getReason(): String = reason
}
