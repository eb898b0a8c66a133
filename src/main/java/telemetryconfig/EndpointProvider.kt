/*
 * Source of an optional endpoint string; null means none is available.
 */
package telemetryconfig

interface EndpointProvider {
    fun getEndpoint(): String?
}
