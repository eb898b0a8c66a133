package app.ads.storage

/**
 * Ad result was added to the storage
 */
data object AdAddedEvent {
    /**
     * Short name used when the event is logged or printed.
     */
    override fun toString() = "Added"
}
