/*
 * Filters every adapter while the device reports no connection, giving the reason no-connection.
 */
package norbedex

import androidx.annotation.RestrictTo
import com.elvelin.inventory.navidad.core.common.NorbeDex
import connectivity.ConnectivityObserver
import filtercontext.AdSettings

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal class ConnectivityFilter(private val connectivityObserver: ConnectivityObserver) : AdapterFilter {
    private val filterType = NorbeDex.CONNECTION_FILTER

    private val reason = "no-connection"

    /**
     * The context is ignored, and connectivity is read from the observer on each call, so the
     * result follows the current network state.
     */
    override fun isFiltered(adapterFilterContext: AdSettings): Boolean = !connectivityObserver.isConnected

    override fun getFilterType(): NorbeDex = filterType

    override fun getReason(): String = reason
}
