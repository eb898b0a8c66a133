package network.baseurl

/**
 * A per-flow cursor over the base URL list.
 * Advancing moves the cursor to the next URL until the list is exhausted.
 */
internal interface BaseUrlCursor {
    val current: String
    /**
     * Returns false when there is no next URL; current stays unchanged.
     */
    fun advance(): Boolean
    fun reset()
}
