/*
 * Exception that carries an HTTP status code alongside its message, read through getStatusCode.
 */
package ads.runtime

class NetworkStatusException(
    private val statusCode: Int,
    message: String,
) : Exception(message) {
    fun getStatusCode(): Int = statusCode
}
