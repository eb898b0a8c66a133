/*
 * Supplies an AndroidX Lifecycle that callers can observe.
 */
package lifecycle

import androidx.lifecycle.Lifecycle

interface LifecycleOwner {
    val lifecycle: Lifecycle
}
