/*
 * Filters an adapter once its load count reaches the cap. A zero or negative count or cap turns
 * the check off. For example, count 3 with cap 3 is filtered.
 */
package adapter.filters

import adapter.filter.AdapterFilterContext
import com.elvelin.inventory.navidad.core.common.AdapterFilterType

internal class LoadCapFilter : AdapterFilter {
    override fun shouldFilter(context: AdapterFilterContext): Boolean =
        context.loadCount > 0 && context.maxCap > 0 && context.loadCount >= context.maxCap

    override val reason = "load-cap-reached"
    override val filter = AdapterFilterType.HAS_CAP
}
