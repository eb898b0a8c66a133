/*
 * Builds logger topic names for the collection and inventory channels.
 */
package app.logging

// Centralized topic names for logging channels.
object TopicNames {
    private fun buildTopic(ch: String, tag: String?): String {
        val normalizedTag = tag?.takeIf { it.isNotBlank() }
        // Blank tags drop out: tag "net" with channel "c" gives "a11/net/c", while null or "  "
        // gives "a11/c".
        return "a11${normalizedTag?.let { "/$it" } ?: ""}/$ch"
    }
    fun collectionTopic(tag: String?): String = buildTopic("c", tag)
    fun inventoryTopic(tag: String?): String = buildTopic("i", tag)
}
