/*
 * Keeps release listeners in the order they were added and allows duplicates, and removal drops
 * only the first equal entry.
 */
package view.pooling

internal class PoolingContainerListenerHolder {
    private val listeners = mutableListOf<PoolingContainerListener>()

    fun addListener(listener: PoolingContainerListener) {
        listeners += listener
    }

    fun notifyRelease() {
        // Walking backwards lets a listener remove itself without shifting the listeners still to
        // be called.
        for (i in listeners.indices.reversed()) {
            val listener = listeners[i]
            listener.onRelease()
        }
    }

    fun removeListener(listener: PoolingContainerListener) {
        listeners -= listener
    }
}
