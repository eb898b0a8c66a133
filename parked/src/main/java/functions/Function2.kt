package functions

/**
 * A function that takes 2 arguments.
 *
 * @param <P1> type of the 1st argument
 * @param <P2> type of the 2nd argument
 * @param <R> the return type of the function
 */
interface Function2<in P1, in P2, out R> : lang.Function<R> {
    /** Invokes the function with the specified arguments. */
    operator fun invoke(arg1: P1, arg2: P2): R
}
