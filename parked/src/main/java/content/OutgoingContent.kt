package content

import http.ContentType
import http.Headers
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel

/**
 * A private constructor means only these nested classes can extend it directly.
 */
abstract class OutgoingContent private constructor() {
    /**
     * Content type of this content, or null.
     */
    open val contentType: ContentType? get() = null

    /**
     * Defaults to no headers, no type and unknown length; subclasses override what they know.
     */
    open val headers: Headers get() = Headers.Empty

    /**
     * Length of the content in bytes, or null.
     */
    open val contentLength: Long? get() = null

    /**
     * [OutgoingContent] with the final content represented as a [ByteArray]
     */
    abstract class ByteArrayContent : OutgoingContent() {
        abstract fun bytes(): ByteArray
    }

    /**
     * [OutgoingContent] whose content is written to a [ByteWriteChannel].
     */
    abstract class WriteChannelContent : OutgoingContent() {
        abstract suspend fun writeTo(channel: ByteWriteChannel)
    }

    /**
     * [OutgoingContent] whose content is read from a [ByteReadChannel].
     */
    abstract class ChannelContent : OutgoingContent() {
        abstract fun getChannel(): ByteReadChannel
    }

    /**
     * [OutgoingContent] without a body.
     */
    abstract class NoContent : OutgoingContent()

    /**
     * Content that takes its length, type and headers from another [OutgoingContent].
     */
    abstract class DelegatingContent protected constructor(
        /**
         * The content that contentType, headers, contentLength and delegate() read from.
         */
        private val delegate: OutgoingContent
    ) : OutgoingContent() {

        override val contentType: ContentType?
            get() = delegate.contentType

        override val headers: Headers
            get() = delegate.headers

        override val contentLength: Long?
            get() = delegate.contentLength

        fun delegate(): OutgoingContent = delegate
    }
}
