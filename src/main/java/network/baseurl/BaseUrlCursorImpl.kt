/*
 * Walks the stored base URL list one entry per advance, restarting from the list's start after
 * reset.
 */
package network.baseurl

/**
 * Per-flow cursor that tracks position in the base URL list.
 */
internal class BaseUrlCursorImpl : BaseUrlCursor {

    @Volatile
    private var iterator: Iterator<String>? = null

    @Volatile
    private var currentUrl: String? = null

    /**
     * Before any successful advance, this falls back to the store's first URL.
     */
    override val current: String
        get() = currentUrl ?: BaseUrlStore.getUrls()?.firstOrNull() ?: ""

    override fun advance(): Boolean {
        // Without a prior reset there is no iterator, so advance returns false.
        val it = iterator ?: return false
        return if (it.hasNext()) {
            currentUrl = it.next()
            true
        } else {
            false
        }
    }

    override fun reset() {
        iterator = BaseUrlStore.getUrls()?.iterator()
        currentUrl = null
    }
}
