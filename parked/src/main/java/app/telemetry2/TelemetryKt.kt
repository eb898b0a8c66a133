package app.telemetry2

import app.logging.inventoryLogger
import logtags.LogTags

/**
 * Logger for telemetry's own internal events, tagged "telemetry".
 */
fun LogTags.Tag.internalTelemetry(): LogTags.Logger2 =
    inventoryLogger(LogTags.TELEMETRY, "telemetry")
