/*
 * Gives each event kind its request path; for example, INIT gives /v2/events/init.
 */
package telemetry.delivery

enum class TelemetryEvent(eventName: String) {
    INIT("init"),
    FAILURE("failure"),
    LIFECYCLE("lifecycle");

    val path = "/v2/events/$eventName"
}
