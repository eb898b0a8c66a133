/*
 * Holds a map snapshot in a volatile field, and get reads whatever snapshot is current. It starts
 * as an empty map, so on a new instance every lookup returns null.
 */
package app.snapshot

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

/**
 * @property current The current map snapshot
 */
class SnapshotMap<K, V> {

    @Volatile
    private var current: Any = emptyMap<K, V>()

    operator fun get(key: K): V? = (current as Map<K, V>)[key]

    companion object {

        private val CURRENT_UPDATER = AtomicReferenceFieldUpdater.newUpdater(
                SnapshotMap::class.java, Any::class.java, "current"
        )
    }
}
