/*
 * Declares a suspending HTTP fetch that returns the body stream or null; by default it sends no
 * body, query parameters or headers.
 */
package ads.runtime

import java.io.InputStream

interface NetworkingService {
    @Throws(
        NetworkStatusException::class,
        Exception::class
    )
    suspend fun fetch(
        type: HttpMethod,
        url: String,
        jsonBody: String? = null,
        queryParams: Map<String, String> = emptyMap(),
        headers: Map<String, String> = emptyMap()
    ): InputStream?
}
