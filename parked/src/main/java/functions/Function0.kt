package functions

/**
 * A function that takes 0 arguments.
 *
 * @param <R> the return type of the function
 */
interface Function0<R> : lang.Function<R> {
    /** Invokes the function. */
    operator fun invoke(): R
}
