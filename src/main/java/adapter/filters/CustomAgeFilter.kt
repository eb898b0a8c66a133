/*
 * Filters an adapter by the user's age for its provider network, compared against the MIN_AGE and
 * MAX_AGE entries of the CUSTOM_AGE_FILTER settings. An unknown or non-numeric age also filters
 * the adapter, as do missing or empty settings. Each filtering outcome records in reason which
 * check caused it. A passing check leaves reason at its last value.
 */
package adapter.filters

import adapter.filter.AdapterFilterContext
import app.ads2.AppService
import com.elvelin.inventory.navidad.core.common.AdapterFilterType

internal class CustomAgeFilter(
    private val appServices: AppService,
    private var customAgeSettings: Map<String, Map<String, String>>
) : AdapterFilter {

    override fun shouldFilter(context: AdapterFilterContext): Boolean {
        val stringAge = appServices.legislationService.getDemographics(context.providerNetwork).age
        val userAge = stringAge?.toIntOrNull()
            ?: run {
                reason = "age-not-known"
                return true
            }

        val settings = customAgeSettings["CUSTOM_AGE_FILTER"]
            ?.takeIf { it.isNotEmpty() } 
            ?: run {
                reason = "no-age-limit-set"
                return true
            }

        // A missing or non-numeric bound leaves that side open: with MIN_AGE 18 and no MAX_AGE,
        // age 40 passes.
        val minAge = settings[MINAGE]?.toIntOrNull() ?: Int.MIN_VALUE
        val maxAge = settings[MAXAGE]?.toIntOrNull() ?: Int.MAX_VALUE

        return when {
            userAge < minAge -> {
                reason = "below-min-age-limit"
                true
            }
            // The upper bound is exclusive: with MAX_AGE 65, age 65 is filtered and age 64 passes.
            userAge >= maxAge -> {
                reason = "over-max-age-limit"
                true
            }
            else -> false
        }
    }

    override var reason: String? = null
        private set

    override val filter = AdapterFilterType.CUSTOM_AGE_FILTER

    companion object {
        private const val MINAGE = "MIN_AGE"
        private const val MAXAGE = "MAX_AGE"
    }
}
