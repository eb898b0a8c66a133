/*
 * Suspending contract for building the init telemetry event as a JSON string.
 */
package telemetry2

interface InitPayloadBuilder {
    suspend fun buildJson(): String
}
