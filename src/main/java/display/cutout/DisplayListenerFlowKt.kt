package display.cutout

import android.hardware.display.DisplayManager
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Creates a cold [Flow] emitting the ids of displays that have changed.
 */
fun DisplayManager.displayListenerAsFlow() : Flow<Int> = callbackFlow {

    val listener = object :
        DisplayManager.DisplayListener {

        override fun onDisplayAdded(displayId: Int) {
            //Do Nothing
        }

        // Called when a display changes
        override fun onDisplayChanged(displayId: Int) {
            // trySend does not suspend, which the listener callback cannot do; if the channel
            // buffer is full the id is dropped.
            trySend(displayId)
        }

        override fun onDisplayRemoved(displayId: Int) {
            //Do Nothing
        }
    }

    // A null handler delivers callbacks on the calling thread's looper.
    registerDisplayListener(listener, null)

    // Unregistering when the collector stops keeps the listener from outliving the flow.
    awaitClose { unregisterDisplayListener(listener) }

}
