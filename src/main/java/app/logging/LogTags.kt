/*
 * Builds log tags for the component ("c") and item ("i") channels in the form "a11/tag/channel".
 */
package app.logging

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
object LogTags {


    fun componentTag(tag: String?): String = buildTag("c", tag)

    fun itemTag(tag: String?): String = buildTag("i", tag)

    private fun buildTag(channel: String, tag: String?): String {
        // A null or blank tag is dropped, so itemTag("  ") yields "a11/i", while
        // componentTag("Foo") yields "a11/Foo/c".
        val tag = tag?.takeIf { it.isNotBlank() }
        return buildString {
            append("a11")
            if (tag != null) {
                append("/")
                append(tag)
            }
            append("/")
            append(channel)
        }
    }
}
