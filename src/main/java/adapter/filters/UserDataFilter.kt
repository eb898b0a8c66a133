/*
 * Filters an adapter when the legislation service reports user data as not valid for its provider
 * network.
 */
package adapter.filters

import adapter.filter.AdapterFilterContext
import app.ads2.AppService
import com.elvelin.inventory.navidad.core.common.AdapterFilterType

class UserDataFilter(
    private val appServices: AppService,
): AdapterFilter {

    override val filter = AdapterFilterType.USERDATA_FILTER

    override val reason = "user-data-not-valid"

    override fun shouldFilter(adapterFilterContext: AdapterFilterContext): Boolean {
        // Validity is checked per network, so the result can differ across adapters.
        return !appServices.legislationService.isUserDataValid(adapterFilterContext.providerNetwork)
    }
}
