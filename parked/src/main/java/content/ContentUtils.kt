/*
 * Finds whether outgoing content has no body, following delegation chains.
 */
package content

fun OutgoingContent.isEmptyContent(): Boolean = when (this) {
    is OutgoingContent.NoContent -> true
    is OutgoingContent.DelegatingContent -> delegate().isEmptyContent()
    else -> false
}
