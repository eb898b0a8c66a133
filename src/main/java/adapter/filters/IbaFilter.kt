/*
 * Filters the adapter when the legislation service's consent details for the provider network
 * disallow IBA. The rejection reason is copied from those details.
 */
package adapter.filters

import adapter.filter.AdapterFilterContext
import app.ads2.AppService
import com.elvelin.inventory.navidad.core.common.AdapterFilterType

internal class IbaFilter(private val appServices: AppService) : AdapterFilter {

    override fun shouldFilter(context: AdapterFilterContext): Boolean {
        val consentData = appServices.legislationService.getDetails(context.providerNetwork)
        // Assigned on every call, so reason always reflects the latest check, even when the
        // adapter passes.
        reason = consentData.ibaRejectionReason
        return !consentData.isIbaAllowed
    }

    override var reason: String? = null
        private set

    override val filter = AdapterFilterType.IBA_FILTER
}
