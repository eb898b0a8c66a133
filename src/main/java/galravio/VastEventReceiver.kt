package galravio

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class VastEventReceiver(
    private val scope: CoroutineScope,
    private val listener: EventListener,
) {
    fun send(event: VastEvent) {
        // At this point, we don't care what thread we are on. We will dispatch the response on the main thread.
        scope.launch(Dispatchers.Main.immediate) {
            listener.onEvent(event)
        }
    }

    fun interface EventListener {
        fun onEvent(event: VastEvent)
    }
}
