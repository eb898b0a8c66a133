/*
 * Interface for a decoded and a plain key value, each of which may be null.
 */
package telemetryconfig

interface TelemetryProvider {
  fun getDecodedSecret(): String?
  fun getPlainSecret(): String?
}
