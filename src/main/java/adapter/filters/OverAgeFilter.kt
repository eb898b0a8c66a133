/*
 * Filters every adapter unless the legislation service reports the age gate as PASSED, and treats
 * every other check result as a failure. The provider network in the context is not used.
 */
package adapter.filters

import adapter.filter.AdapterFilterContext
import app.ads2.AppService
import com.elvelin.inventory.navidad.core.common.AdapterFilterType
import privacy.PrivacyCheckResult

internal class OverAgeFilter(private val appServices: AppService): AdapterFilter {
    override fun shouldFilter(context: AdapterFilterContext): Boolean =
        appServices.legislationService.hasPassedAgeGate != PrivacyCheckResult.PASSED

    override val reason = "over-age-failed"
    override val filter = AdapterFilterType.OVER_AGE_FILTER
}
