/*
 * Adds an internalTelemetry logger, tagged "telemetry", to the DebugLog tags.
 */
package app.telemetry

import app.logging.LogTags
import app.logging.itemLogger

val LogTags.DebugLog.internalTelemetry get() = itemLogger(LogTags.DebugLog, "telemetry")
