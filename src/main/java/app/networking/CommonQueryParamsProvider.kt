package app.networking

/**
 *  Represents a configuration that provides all the query parameters that
 *  are to be sent alongside the request to the server.
 */
interface CommonQueryParamsProvider {
    /** Generate the parameters and return as map. */
    fun generateParams(): Map<String, Any>
}
