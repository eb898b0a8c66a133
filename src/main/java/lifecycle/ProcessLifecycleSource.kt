/*
 * Provides the app process lifecycle, fetched from ProcessLifecycleOwner on every read.
 */
package lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

class ProcessLifecycleSource: LifecycleOwner {
    override val lifecycle: Lifecycle
        get() = ProcessLifecycleOwner.get().lifecycle
}
