/*
 * Filters a statically integrated adapter when its configured IBA status contradicts whether it is
 * an IBA adapter, and records a reason that the filter exposes afterwards.
 */
package adapter.filters

import ad.adapter.IbaStatus
import adapter.filter.AdapterFilterContext
import com.elvelin.inventory.navidad.core.common.AdapterFilterType

class IbaMismatchFilter : AdapterFilter {

    override val filter = AdapterFilterType.SDK_STATE_FILTER

    /**
     * Set on the first mismatch and never cleared, so reason keeps its value on later calls that
     * return false.
     */
    private var mismatchReason: String? = null

    override fun shouldFilter(adapterFilterContext: AdapterFilterContext): Boolean {
        if (!adapterFilterContext.isStaticIntegration) return false

        val status = adapterFilterContext.adapterIbaStatus
        // An unset status sets no expectation, so nothing is filtered.
        if (status == IbaStatus.IBA_NOT_SET) return false

        val ibaAdapter = adapterFilterContext.isIbaAdapter
        // The configured IBA status must agree with the adapter's actual IBA state
        val mismatch = when (status) {
            IbaStatus.IBA_SET_TO_TRUE -> !ibaAdapter
            IbaStatus.IBA_SET_TO_FALSE -> ibaAdapter
            else -> false
        }

        if (mismatch) {
            mismatchReason = "iba-adapter-init-mismatch"
            return true
        }
        return false
    }

    override val reason: String?
        get() = mismatchReason
}
