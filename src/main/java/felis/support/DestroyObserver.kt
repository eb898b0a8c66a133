/*
 * Lifecycle observer that runs the given callback when its owner reaches destroy.
 */
package felis.support

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

class DestroyObserver(private val delegate: () -> Unit) : DefaultLifecycleObserver {
    override fun onDestroy(owner: LifecycleOwner) {
        delegate()
    }
}
