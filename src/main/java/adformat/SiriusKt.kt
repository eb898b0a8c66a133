package adformat

import app.logging.Logger2
import app.logging.LoggerRegistry

/**
 * Resolves the "sirius" logger on every call. Nothing is cached here.
 */
fun getSiriusLogger(): Logger2 = LoggerRegistry.getLogger("sirius")

/** The "sirius" logger, as a property: the same logger as getSiriusLogger(). */
@get:JvmName("siriusLogger")
val siriusLogger: Logger2 get() = getSiriusLogger()
