/*
 * Declares a suspending fetch for external assets that reports HTTP failures as HttpException
 * carrying the status code.
 */
package app.networking

import java.io.InputStream

/**
 *  Represents a service that fetches assets from external locations.
 */
interface ExternalNetworkingService {

    /**
     * The annotation lets Java callers catch the checked exception.
     */
    @Throws(HttpException::class)
    suspend fun fetch(
        type: HttpMethod,
        url: String,
        jsonBody: String?,
        queryParams: Map<String, String>,
        headers: Map<String, String>
    ): InputStream?

    class HttpException(val statusCode: Int, message: String) : Exception(message)

    enum class HttpMethod {
        GET,
        POST
    }
}
