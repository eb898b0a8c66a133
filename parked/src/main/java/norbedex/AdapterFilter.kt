package norbedex

import androidx.annotation.RestrictTo
import com.elvelin.inventory.navidad.core.common.NorbeDex
import filtercontext.AdSettings

/**
 * A per-request check. getReason is read after isFiltered, and some filters only set their reason
 * during that call.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal interface AdapterFilter {
    /**
     * The filtering logic.
     *
     * @param adapterFilterContext Context the filter is evaluated against.
     * @return `true` when filtered out, `false` otherwise.
     */
    fun isFiltered(adapterFilterContext: AdSettings): Boolean

    /** The type of the filter. */
    fun getFilterType(): NorbeDex

    /** The filtering reason. */
    fun getReason(): String?
}
