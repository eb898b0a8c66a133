package functions

/**
 * A function that takes 3 arguments and returns R.
 */
interface Function3<in P1, in P2, in P3, out R> : lang.Function<R> {
    /** Invokes the function with the specified arguments. */
    operator fun invoke(arg1: P1, arg2: P2, arg3: P3): R
}
