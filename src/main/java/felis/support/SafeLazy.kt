/*
 * Computes a value lazily with double-checked locking and can be reset so the next read recomputes
 * it; it also serves as a property delegate.
 */
package felis.support

import kotlin.reflect.KProperty

class SafeLazy<T>(private val initializer: () -> T) {
    private val lock = Object()

    // Holds UninitializedValue until the initializer has run or after reset()
    @Volatile
    private var value: Any? = UninitializedValue

    @Suppress("UNCHECKED_CAST")
    fun getValue(): T {
        val current = value
        // The fast path reads the volatile field once, without locking.
        if (current != UninitializedValue)
            return current as T
        synchronized(lock) {
            val latest = value
            // Rechecking under the lock means only one thread runs initializer after each reset.
            // If initializer throws, the value stays unset and the next read retries.
            if (latest == UninitializedValue)
                return initializer().also { value = it }
            return latest as T
        }
    }

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T = getValue()

    fun reset() {
        if (value == UninitializedValue)
            return
        synchronized(lock) {
            value = UninitializedValue
        }
    }
}

private object UninitializedValue
