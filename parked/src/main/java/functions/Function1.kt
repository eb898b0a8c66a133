package functions

/**
 * A function that takes 1 argument.
 *
 * @param <P1> type of the 1st argument
 * @param <R> the return type of the function
 */
interface Function1<in P1, out R> : lang.Function<R> {
    /** Invokes the function with the specified argument. */
    operator fun invoke(arg1: P1): R
}
