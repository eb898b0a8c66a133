package adformat

import app.logging.Logger2
import app.logging.LoggerRegistry

/**
 * Resolves the "sirius" logger on every call. Nothing is cached here.
 */
fun getSiriusLogger(): Logger2 = LoggerRegistry.getLogger("sirius")
