/*
 * Exposes milliseconds since boot, including deep sleep, through an object method.
 */
package felis.support

import android.os.SystemClock
import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
object RealtimeClock {
    fun getElapsedRealtime(): Long = SystemClock.elapsedRealtime()
}
