/*
 * Filters the adapter when IBA is allowed for its provider network, which is the inverse of the
 * IbaFilter check. It therefore passes only when IBA is disallowed.
 */
package adapter.filters

import adapter.filter.AdapterFilterContext
import app.ads2.AppService
import com.elvelin.inventory.navidad.core.common.AdapterFilterType

internal class OptoutFilter(private val appServices: AppService) : AdapterFilter {
    override fun shouldFilter(context: AdapterFilterContext): Boolean =
        appServices.legislationService.getDetails(context.providerNetwork).isIbaAllowed

    override val reason = "optout-not-enabled"
    override val filter = AdapterFilterType.OPTOUT_FILTER
}
