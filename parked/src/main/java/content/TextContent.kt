package content

import charsets.toByteArray
import http.ContentType
import http.HttpStatusCode
import http.charset

/**
 * [OutgoingContent] that encodes [text] into bytes with the charset of [contentType],
 * or UTF-8 if [contentType] has none.
 */
class TextContent(
    private val text: String,
    override val contentType: ContentType,
    private val status: HttpStatusCode? = null
) : OutgoingContent.ByteArrayContent() {

    /**
     * Encoded once at construction; bytes() returns this same array, so mutating it changes later
     * results.
     */
    private val bytes = text.toByteArray(contentType.charset() ?: Charsets.UTF_8)

    override fun bytes(): ByteArray = bytes
    override val contentLength: Long
        get() = bytes.size.toLong()

    /**
     * Shows at most the first 30 characters of the text.
     */
    override fun toString(): String =
        "TextContent[$contentType] \"${text.take(30)}\""
}
