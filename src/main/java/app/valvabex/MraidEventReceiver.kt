package app.valvabex

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MraidEventReceiver(
    private val scope: CoroutineScope,
    private val listener: EventListener,
) {
    fun interface EventListener {
        fun onEvent(event: AdEvent)
    }

    // Delivers the event to the listener on the main thread.
    fun send(event: AdEvent) {
        // Runs inline when already on the main thread, and events are dropped once the scope is
        // cancelled.
        scope.launch(Dispatchers.Main.immediate) {
            listener.onEvent(event)
        }
    }
}
