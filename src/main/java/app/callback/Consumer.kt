package app.callback

/**
 * Function type for a callback consumer.
 */
fun interface Consumer<T> {
    /**
     * Single abstract method, so a lambda can stand in for a Consumer.
     */
    fun accept(arg: T)
}
