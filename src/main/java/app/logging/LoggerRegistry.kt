package app.logging

import java.util.concurrent.ConcurrentHashMap

/**
 * Provides a simple registry for [Logger2] instances. Each logger is cached
 * so subsequent calls with the same name return the same instance.
 */
object LoggerRegistry {
    /**
     * Keyed by name; under a race, both callers still get the stored instance.
     */
    private val loggers = ConcurrentHashMap<String, Logger2>()

    @JvmStatic
    fun getLogger(name: String): Logger2 = loggers.getOrPut(name) { NamedLogger(name) }
}
