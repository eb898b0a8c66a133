package connectivity

/**
 * Tells whether the device has a working connection, and calls its listeners when the network
 * becomes available or is lost.
 */
interface ConnectivityObserver {
    fun isConnected(): Boolean

    fun addListener(listener: ConnectivityListener)

    fun removeListener(listener: ConnectivityListener)

    interface ConnectivityListener {
        fun onNetworkAvailable()

        fun onNetworkLost()
    }
}
