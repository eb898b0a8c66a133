/*
 * Filters an adapter whenever the connectivity observer reports no connection, and always gives
 * the fixed reason no-connection.
 */
package adapter.filters

import adapter.filter.AdapterFilterContext
import com.elvelin.inventory.navidad.core.common.AdapterFilterType
import connectivity.ConnectivityObserver

internal class ConnectionFilter(
    private val connectivityObserver: ConnectivityObserver
) : AdapterFilter {
    /**
     * The observer is queried on every call, so the result follows the current connection state.
     */
    override fun shouldFilter(context: AdapterFilterContext): Boolean =
        !connectivityObserver.isConnected()

    override val reason = "no-connection"
    override val filter = AdapterFilterType.CONNECTION_FILTER
}
