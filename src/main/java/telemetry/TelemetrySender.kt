/*
 * Sends an encrypted telemetry body to a URL and reports success as a Boolean.
 */
package telemetry

interface TelemetrySender {
    suspend fun send(url: String, jweBody: String, unencryptedBody: String): Boolean
}
