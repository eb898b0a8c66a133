/*
 * Filters adapters unless the legislation service's under-age check result is FAILED.
 */
package adapter.filters

import adapter.filter.AdapterFilterContext
import app.ads2.AppService
import com.elvelin.inventory.navidad.core.common.AdapterFilterType
import privacy.PrivacyCheckResult

class UnknownOrUnderAgeFilter(
    private val appServices: AppService,
) : AdapterFilter {

    override val filter = AdapterFilterType.UNKNOWN_OR_UNDER_AGE_FILTER

    override val reason = "unknown-or-under-age-failed"

    override fun shouldFilter(adapterFilterContext: AdapterFilterContext): Boolean {
        // PASSED, or any other result that is not FAILED, filters the adapter.
        return appServices.legislationService.underAgeResult != PrivacyCheckResult.FAILED
    }
}
