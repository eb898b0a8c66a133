package connectivity

import kotlinx.coroutines.CompletableDeferred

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

/**
 * Suspends until the observer reports a connection; returns at once when already connected.
 */
suspend fun ConnectivityObserver.awaitOnline() {
    val online = CompletableDeferred<Unit>()
    val listener = object : ConnectivityObserver.ConnectivityListener {
        override fun onNetworkAvailable() {
            online.complete(Unit)
        }

        override fun onNetworkLost() = Unit
    }
    addListener(listener)
    try {
        if (!isConnected()) online.await()
    } finally {
        removeListener(listener)
    }
}
