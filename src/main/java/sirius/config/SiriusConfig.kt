/*
 * Exposes the registry's "sirius" logger to Java as SiriusConfig.getDefaultConfig().
 */
@file:JvmName("SiriusConfig")

package sirius.config

import app.logging.Logger2
import app.logging.LoggerRegistry

/**
 * Returns the "sirius" logger.
 */
fun getDefaultConfig(): Logger2 {
    return LoggerRegistry.getLogger("sirius")
}
