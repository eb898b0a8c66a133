/*
 * Adapts ExternalNetworkingService to NetworkingService. It translates the verb and passes the
 * other arguments through unchanged, and it rewraps the external HttpException as
 * NetworkStatusException, keeping the status code.
 */
package ads.runtime

import app.networking.ExternalNetworkingService
import java.io.InputStream

class NetworkingServiceImpl(private val externalNetworkingService: ExternalNetworkingService) :
    NetworkingService {
    private fun toExternalVerb(type: HttpMethod): app.networking.ExternalNetworkingService.HttpMethod = when (type) {
        HttpMethod.GET -> app.networking.ExternalNetworkingService.HttpMethod.GET
        HttpMethod.POST -> app.networking.ExternalNetworkingService.HttpMethod.POST
    }

    /**
     * Default argument values come from the interface, because an override cannot redeclare them.
     */
    override suspend fun fetch(
        type: HttpMethod,
        url: String,
        jsonBody: String?,
        queryParams: Map<String, String>,
        headers: Map<String, String>
    ): InputStream? {
        return try {
            externalNetworkingService.fetch(
                toExternalVerb(type),
                url,
                jsonBody,
                queryParams,
                headers
            )
        } catch (e: ExternalNetworkingService.HttpException) {
            // A null message becomes the empty string; exceptions other than HttpException
            // propagate as thrown.
            throw NetworkStatusException(e.statusCode, e.message ?: "")
        }
    }
}
