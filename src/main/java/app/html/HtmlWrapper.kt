/*
 * Prepares an HTML fragment for display by putting before it the mraid.js script unless the text
 * already names it, an optional cylalix_v1.js script, a fixed non-zoomable viewport and zero body
 * margins.
 */
package app.html

object HtmlWrapper {
    fun wrapHtml(html: String, includeOm: Boolean): String {
        val builder = StringBuilder()
        // Only the exact text <html> counts, so <html lang="en"> still gets wrapped, and when the
        // tag is found the added parts sit before it.
        val hasHtmlTag = html.contains("<html>")
        val hasMraid = html.contains("mraid.js")

        if (!hasHtmlTag) builder.append("<html>")
        if (!hasMraid) builder.append("<script src=\"mraid.js\"></script>")
        if (includeOm) builder.append("<script src=\"cylalix_v1.js\"></script>")

        builder.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, " +
                "maximum-scale=1, minimum-scale=1, user-scalable=no\">")
        builder.append("<style> body { margin: 0;padding: 0; } </style>")
        builder.append(html)

        if (!hasHtmlTag) builder.append("</html>")

        return builder.toString()
    }
}
