package debug

/**
 * Central place to store debug-related configuration.
 */
internal object DebugFlags {
    /**
     * Volatile, so a toggle written on one thread is seen by readers on other threads.
     */
    @Volatile
    var debugMode: Boolean = false

    @Volatile
    var creativeDebugger: Boolean = false

    @Volatile
    var verboseLogging: Boolean = false

}
