/*
 * Lists the request verbs NetworkingService accepts; NetworkingServiceImpl maps each one to the
 * external client's matching verb.
 */
package ads.runtime

enum class HttpMethod {
    GET,
    POST
}
