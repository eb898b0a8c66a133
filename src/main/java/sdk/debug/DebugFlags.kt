package sdk.debug

/**
 * Runtime debug flags held in memory.
 */
object DebugFlags {
    /**
     * Volatile so writes are visible across threads; the values are not persisted.
     */
    @Volatile var testMode: Boolean = false
    @Volatile var creativeDebugger: Boolean = false
    @Volatile var verboseLogging: Boolean = false
}
