package p.haeg.ads

/**
 * Returns the provided [callback] cast to a function taking [Any]?, so that subscribers
 * of different types can be kept in the same set despite generic type erasure.
 *
 * @param callback The original callback function to be invoked.
 */
internal class CallbackAdapter<T>(private val callback: (T) -> Unit) : () -> ((Any?) -> Unit) {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): (Any?) -> Unit {
        // The same instance is returned, so unsubscribe with the original callback matches it.
        return callback as (Any?) -> Unit
    }
}
