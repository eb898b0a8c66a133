/*
 * Caches one value per activity in a concurrent map, creating it on first request and using
 * runOnDestroy to remove the entry when that activity dies.
 */
package felis.support

import android.app.Activity
import androidx.annotation.RestrictTo
import java.util.concurrent.ConcurrentHashMap

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class ActivityScopedCache<T> {
    private class CachedValue<T>(val value: T)

    private val entries = ConcurrentHashMap<Activity, CachedValue<T>>()

    private fun scheduleRemoval(activity: Activity, cache: ActivityScopedCache<*>) =
        runOnDestroy(activity) { removeEntry(cache, activity) }

    private fun removeEntry(cache: ActivityScopedCache<*>, activity: Activity) {
        cache.entries.remove(activity)
    }

    // Entries are dropped again once their activity is destroyed
    fun getOrCreate(activity: Activity, factory: () -> T): T {
        val map = this.entries
        var cachedValue: CachedValue<T>? = map[activity]
        if (cachedValue == null) {
            cachedValue = CachedValue(factory())
            // The removal hook is registered on the UI thread, where lifecycle observers are
            // added.
            activity.runOnUiThread {
                scheduleRemoval(activity, this)
            }
            // Two callers racing on a new activity may both run factory. putIfAbsent keeps the
            // first stored value, and the later caller returns that value instead of its own.
            val oldEntry = map.putIfAbsent(activity, cachedValue)
            if (oldEntry != null) {
                cachedValue = oldEntry
            }
        }
        return cachedValue.value
    }
}
