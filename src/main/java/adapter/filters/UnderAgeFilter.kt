package adapter.filters

import adapter.filter.AdapterFilterContext
import app.ads2.AppService
import com.elvelin.inventory.navidad.core.common.AdapterFilterType
import privacy.PrivacyCheckResult

class UnderAgeFilter(
    private val appServices: AppService,
): AdapterFilter {

    override val filter = AdapterFilterType.UNDER_AGE_FILTER

    override val reason = "under-age-failed"

    override fun shouldFilter(adapterFilterContext: AdapterFilterContext): Boolean {
        // True only for PASSED. Every other result, including UNKNOWN, lets the adapter through.
        return appServices.legislationService.underAgeResult == PrivacyCheckResult.PASSED
    }
}
