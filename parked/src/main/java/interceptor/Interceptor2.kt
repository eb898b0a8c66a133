package interceptor

/**
 * The signature allows a null result.
 */
interface Interceptor2 {

    /**
     * Handles the request of [chain] and returns its result.
     */
    suspend fun intercept(chain: Chain): t7.j_2?

    interface Chain {
        /**
         * The request being handled.
         */
        val request: t7.i_2

        /**
         * The size for the request.
         */
        val size: u7.i_2
    }
}
