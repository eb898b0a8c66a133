package app.telemetry2

import app.logging.Logger2
import app.logging.inventoryLogger
import timber.log.Timber

/**
 * Logger for telemetry's own internal events, tagged "telemetry".
 */
fun Timber.Forest.internalTelemetry(): Logger2 =
    inventoryLogger("telemetry")
