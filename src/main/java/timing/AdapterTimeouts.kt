package timing

import android.os.SystemClock

/**
 * The monotonic clock that adapter filter timing reads, in milliseconds since boot.
 */
object AdapterTimeouts {
    val timeoutMs: Long
        get() = SystemClock.elapsedRealtime()
}
