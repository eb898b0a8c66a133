/*
 * Filters an adapter when the legislation service does not allow interest-based ads for the
 * request.
 */
package norbedex

import androidx.annotation.RestrictTo
import com.elvelin.inventory.navidad.core.common.NorbeDex
import filtercontext.AdSettings
import app.service2.AppService

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal class IbaFilter(private val appServices: AppService) : AdapterFilter {
    private var reason: String? = null
    private val filterType = NorbeDex.IBA_FILTER

    override fun isFiltered(adapterFilterContext: AdSettings): Boolean {
        val ibaStatus = appServices.legislationService.getIbaStatus(adapterFilterContext.requestId)
        // The reason is copied from the status on every call, so getReason reflects the latest
        // isFiltered check and may be null.
        reason = ibaStatus.ibaRejectionReason

        return !ibaStatus.isIbaAllowed
    }

    override fun getFilterType(): NorbeDex = filterType

    override fun getReason(): String? = reason
}
