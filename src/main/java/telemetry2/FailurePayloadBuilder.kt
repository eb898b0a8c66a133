/*
 * Contract for turning an optional error message into a failure event JSON string.
 */
package telemetry2

interface FailurePayloadBuilder {
    fun buildJson(
        errorMessage: String?,
        detailedDataEnabled: Boolean
    ): String
}
