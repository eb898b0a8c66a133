package connectivity

/**
 * The network state as last queried; isVpn is read only when asked.
 */
data class ConnectivityState(
    val isOnline: Boolean,
    val isValidated: Boolean,
    val isWiFi: Boolean,
    val isVpn: () -> Boolean,
) {
    val isConnected: Boolean get() = isOnline
}
