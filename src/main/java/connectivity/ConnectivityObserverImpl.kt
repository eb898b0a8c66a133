/*
 * Tracks whether the device has a usable network and tells registered listeners when that changes.
 * The application lifecycle drives it: the system network callback is registered on resume and
 * removed on pause. The connection state is read from the active network's capabilities and cached
 * for up to 20 seconds. System callbacks clear the cache timestamp so that the next isConnected()
 * queries again. A newly available network is reported at once, but a loss is reported only if the
 * connection is still down when it is checked again after a delay.
 */
package connectivity

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import lifecycle.LifecycleOwner as ApplicationState
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.logging.inventoryLogger
import felis.support.addUnique as addItem
import felis.support.forEachSafe as forEachItem
import felis.support.removeSafe as removeItem
import timber.log.Timber

class ConnectivityObserverImpl(
    private val context: Context,
    applicationState: ApplicationState,
    val scope: CoroutineScope,
    private val defaultDispatcher: CoroutineDispatcher,
) : ConnectivityObserver, DefaultLifecycleObserver {
    /**
     * Time of the last query in epoch milliseconds. A value of 0 makes the next read refresh,
     * because the current time minus 0 is far beyond the 20,000 ms window.
     */
    private var lastRefreshMillis: Long = 0
    /**
     * The ConnectivityManager is looked up through the context only on first use.
     */
    private val connectivityManagerLazy = lazy { fetchConnectivityManager() }
    /**
     * Cached result of the last query; it stays null until the first read.
     */
    private var state: ConnectivityState? = null
    /**
     * Pending delayed loss notification; each new loss cancels the earlier one, so only the latest
     * loss can notify listeners.
     */
    private var networkLostJob: Job? = null

    /**
     * Listeners are changed only through the addItem and removeItem helpers and are walked with
     * forEachItem.
     */
    private val listeners = ArrayList<ConnectivityObserver.ConnectivityListener>()

    /**
     * Guards the check-and-refresh of state and lastRefreshMillis together, so that concurrent
     * readers do not query twice for the same window.
     */
    private val stateLock = Any()

    /**
     * Marks the cache as stale but keeps the last state.
     */
    private fun resetRefreshTime() {
        lastRefreshMillis = 0
    }

    private fun fetchConnectivityManager(): ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Refreshes when there is no state yet or when 20,000 ms have passed; a read at 25,000 after a
     * refresh at 4,000 is 21,000 ms later, so it queries again.
     */
    private fun getConnectivityState(): ConnectivityState {
        synchronized(stateLock) {
            val currentTimeMillis = System.currentTimeMillis()
            if (state == null || currentTimeMillis - lastRefreshMillis >= 20_000) {
                logDebug("Refresh connectivity state")
                this.state = queryNetworkState()
                this.lastRefreshMillis = currentTimeMillis
            }
        }
        return state!!
    }

    private val connectivityManager: ConnectivityManager
        get() = connectivityManagerLazy.value

    private fun logDebug(message: String) {
        Timber.inventoryLogger("core")
            .debug("[ConnectivityObserverImpl] $message")
    }

    private fun logError(message: String, e: Throwable) {
        Timber.inventoryLogger("core")
            .error(e, "[ConnectivityObserverImpl] $message")
    }

    /**
     * Availability skips the loss delay and runs on the scope's own context.
     */
    private fun onNetworkAvailable() {
        scope.launch {
            logDebug("Network available")
            forEachItem(listeners) {
                it.onNetworkAvailable()
            }
        }
    }

    // Listeners are told about a lost network only if the connection
    // is still down after 3 seconds.
    private fun onNetworkLost() {
        // Cancelling restarts the 3 second window when losses arrive in quick succession.
        networkLostJob?.cancel()
        networkLostJob = scope.launch(defaultDispatcher) {
            delay(3000)
            networkLostJob = null
            // Makes the isConnected() check below query the system instead of a state cached
            // before the delay.
            resetRefreshTime()
            if (isConnected()) {
                logDebug("Network lost but connection is still working")
                return@launch
            }
            logDebug("Network lost")
            // Listeners are called on the scope's context, the same context onNetworkAvailable
            // uses, not on defaultDispatcher.
            withContext(scope.coroutineContext) {
                forEachItem(listeners) {
                    it.onNetworkLost()
                }
            }
        }
    }

    /**
     * With no active network or no capabilities, the state is offline, not validated and not WiFi.
     */
    private fun queryNetworkState(): ConnectivityState {
        val capabilities = try {
            val network = connectivityManager.activeNetwork
            network?.let {
                connectivityManager.getNetworkCapabilities(network)
            }
        } catch (e: SecurityException) {
            logError("Getting network capabilities failed", e)
            // assume the network is online
            return ConnectivityState(isOnline = true, isValidated = true, isWiFi = false, isVpn = { false })
        }
        // The network counts as online with either INTERNET or VALIDATED; the VPN flag is a lambda
        // over the captured capabilities and is evaluated when read.
        return ConnectivityState(
            isOnline = capabilities != null &&
                    (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
                            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)),
            isValidated = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true,
            isWiFi = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: false,
            isVpn = { capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) },
        )
    }

    override fun addListener(listener: ConnectivityObserver.ConnectivityListener) {
        addItem(listeners, listener)
    }

    override fun removeListener(listener: ConnectivityObserver.ConnectivityListener) {
        removeItem(listeners, listener)
    }

    override fun isConnected(): Boolean = getConnectivityState().isConnected

    /**
     * lastNetwork holds the last network that was reported or lost, so repeated capability updates
     * for that same network do not announce availability again.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        private var lastNetwork: Network? = null

        override fun onAvailable(network: Network) {
            logDebug("System callback: onAvailable $network")
            // Forces a fresh query, so availability is reported only if the new state really is
            // connected.
            resetRefreshTime()
            if (isConnected()) {
                lastNetwork = network
                onNetworkAvailable()
            }
        }

        override fun onLost(network: Network) {
            logDebug("System callback: onLost $network")
            resetRefreshTime()
            lastNetwork = network
            onNetworkLost()
        }

        // While disconnected the cache is kept stale; availability is announced only when a
        // network other than lastNetwork is connected.
        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            if (!isConnected())
                resetRefreshTime()
            if (network != lastNetwork && isConnected()) {
                logDebug("System callback: network capability change $network")
                lastNetwork = network
                onNetworkAvailable()
            }
        }
    }

    /**
     * Registering with the lifecycle makes onResume and onPause add and remove the system
     * callback.
     */
    init {
        applicationState.lifecycle.addObserver(this)
    }

    /**
     * Unregistering a callback that was never registered throws IllegalArgumentException, which is
     * logged rather than rethrown.
     */
    override fun onPause(owner: LifecycleOwner) {
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } catch (e: SecurityException) {
            logError("Unregistering network callback failed", e)
        } catch (e: IllegalArgumentException) {
            logError("Network callback is not registered", e)
        }
        resetRefreshTime()
    }

    /**
     * Starts from a fresh query; if offline, the delayed loss path checks again after 3 seconds
     * before telling listeners.
     */
    override fun onResume(owner: LifecycleOwner) {
        resetRefreshTime()
        if (!isConnected()) {
            onNetworkLost()
        }

        // Only networks that offer the INTERNET capability trigger the callback.
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        try {
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
        } catch (e: SecurityException) {
            logError("Registering network callback failed", e)
            // no network callbacks will be received
        } catch (e: RuntimeException) {
            logError("Too much network callback registered", e)
            // no network callbacks will be received
        }
    }
}
