/*
 * Filters an adapter unless the user's age for the request is known and falls inside the min and
 * max bounds stored under CUSTOM_AGE_FILTER in the settings map. getReason reports which check
 * failed.
 */
package norbedex

import androidx.annotation.RestrictTo
import com.elvelin.inventory.navidad.core.common.NorbeDex
import filtercontext.AdSettings
import app.service2.AppService

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal class CustomAgeFilter(private val appServices: AppService, private var customAgeSettings: Map<String, Map<String, String>>) :
    AdapterFilter {
    /**
     * Written only when isFiltered returns true, so it is meaningful only after a filtered result.
     */
    private var reason: String? = null
    private val filterType = NorbeDex.CUSTOM_AGE_FILTER

    override fun isFiltered(adapterFilterContext: AdSettings): Boolean {
        val userAge = appServices.legislationService.getAgeInfo(adapterFilterContext.requestId).age?.toIntOrNull()
        if (userAge == null) {
            reason = "age-not-known"
            return true
        }
        // An absent or empty CUSTOM_AGE_FILTER map falls through to no-age-limit-set. Min is
        // inclusive and max exclusive: with bounds 18 and 65, age 18 passes and age 65 is over the
        // limit. A missing or non-numeric bound leaves that side open.
        customAgeSettings[CUSTOM_AGE]?.let { attributes ->
            attributes.takeIf { it.isNotEmpty() }?.let {
                val minAge = attributes[MIN_AGE]?.toIntOrNull() ?: Int.MIN_VALUE
                val maxAge = attributes[MAX_AGE]?.toIntOrNull() ?: Int.MAX_VALUE
                if (userAge < minAge) {
                    reason = "below-min-age-limit"
                    return true
                } else if (userAge >= maxAge) {
                    reason = "over-max-age-limit"
                    return true
                }
                return false
            }
        } ?: run {
            reason = "no-age-limit-set";
            return true;
        }
    }

    override fun getFilterType(): NorbeDex = filterType

    override fun getReason(): String? = reason

    companion object {
        private const val CUSTOM_AGE = "CUSTOM_AGE_FILTER"
        private const val MIN_AGE = "MIN_AGE"
        private const val MAX_AGE = "MAX_AGE"
    }
}
