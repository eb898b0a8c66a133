package app.ads.storage

/**
 * Sign that ad unit state changed (no showable ads left)
 */
data object AdChangedEvent {
    /**
     * Short name used when the event is logged or printed.
     */
    override fun toString() = "Changed"
}
