/*
 * Filters an adapter unless the legislation service's over-age verification has passed.
 */
package norbedex

import androidx.annotation.RestrictTo
import app.privacy.config.VerificationResult
import app.service2.AppService
import com.elvelin.inventory.navidad.core.common.NorbeDex
import filtercontext.AdSettings

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal class OverAgeFilter(private val appServices: AppService) :
    AdapterFilter {
    private val filterType = NorbeDex.OVER_AGE_FILTER

    private val reason = "over-age-failed"

    /**
     * Any result other than PASSED is filtered. The request in the context is not consulted, so
     * the outcome is the same for every request.
     */
    override fun isFiltered(adapterFilterContext: AdSettings): Boolean = appServices.legislationService.getOverAgeResult() !=  VerificationResult.PASSED

    override fun getFilterType(): NorbeDex = filterType

    override fun getReason(): String = reason
}
