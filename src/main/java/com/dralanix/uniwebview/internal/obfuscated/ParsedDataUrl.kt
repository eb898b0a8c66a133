/*
 * Holds a media type and a byte payload; equals and hashCode are overridden to compare array
 * contents, because the data class defaults compare ByteArray references.
 */
package com.dralanix.uniwebview.internal.obfuscated

internal data class ParsedDataUrl(val mediaType: String?, val data: ByteArray) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ParsedDataUrl) return false
        if (mediaType != other.mediaType) return false
        if (!data.contentEquals(other.data)) return false
        return true
    }

    override fun hashCode(): Int {
        // A null media type adds 0 before the content hash is mixed in.
        var result = mediaType?.hashCode() ?: 0
        result = 31 * result + data.contentHashCode()
        return result
    }

}
