/*
 * Turns a VAST companion into one HTML string for an end card, stored in endCardHtml. An HTML
 * resource is preferred. It is wrapped in a clickable page only when a non-empty click-through
 * exists and the markup has no "<html", "href" or "window.open" of its own. Without an HTML
 * resource, a static image resource is wrapped in an img tag inside the same clickable page. Call
 * loadCompanion before reading endCardHtml; each call overwrites it.
 */
package app.endcard

import ads.vast2.VastCompanion

class EndCardBuilder() {

    /**
     * Null until loadCompanion runs, and stays null when the companion has neither resource.
     */
    var endCardHtml: String? = null
        private set

    /**
     * A null or empty URL yields "", which leaves fire_click with an empty body.
     */
    private fun toWindowOpenScript(clickThroughUrl: String?): String {
        return when {
            clickThroughUrl == null || clickThroughUrl.length <= 0 -> null
            else -> clickThroughUrl
        }?.let { valuedClickThroughUrl ->
            // escape characters that are special in js strings or in the surrounding html
            "window.open('" + escapeJsString(valuedClickThroughUrl) + "', '_blank');"
        } ?: ""
    }

    private fun escapeJsString(value: String): String {
        val sb = StringBuilder(value.length)
        for (c in value) {
            if (c in "\\'\"<>&" || c < ' ' || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", c.code))
            } else {
                sb.append(c)
            }
        }
        return sb.toString()
    }

    private fun escapeHtmlAttribute(value: String): String {
        // The ampersand is replaced first so the entities added by later replacements are not
        // escaped again.
        return value
            .replace("&", "&amp;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
    }

    private fun buildHtmlEndCard(vastCompanion: VastCompanion): String? {
        val htmlResource = vastCompanion.getHtmlResource() ?: return null
        return when {
            // Wrapping needs a non-empty click-through; the null check before !! keeps it from
            // throwing.
            vastCompanion.getCompanionClickThrough() != null && vastCompanion.getCompanionClickThrough()?.length!! > 0 -> {
                when {
                    htmlResource.contains("<html", true) -> false
                    htmlResource.contains("href", true) -> false
                    // if there is already an onclick we don't want to add one
                    htmlResource.contains("window.open", true) -> false
                    else -> true
                }
            }
            else -> false
        }.let { shouldWrapWithClickThrough ->
            when (shouldWrapWithClickThrough) {
                true -> wrapEndCard(
                    htmlResource,toWindowOpenScript(vastCompanion.getCompanionClickThrough())
                )
                else -> htmlResource
            }
        }
    }

    private fun buildImageEndCard(vastCompanion: VastCompanion): String? {
        val staticResource = vastCompanion.getStaticResource() ?: return null
        val imgHtml = "<img src=\"${escapeHtmlAttribute(staticResource)}\"/>"

        return wrapEndCard(
            imgHtml,
            toWindowOpenScript(vastCompanion.getCompanionClickThrough())
        )
    }

    private fun wrapEndCard(
        endCardResource: String,
        endCardClickThroughLogic: String
    ): String {
        // The img rule centres the image and scales it down to fit the page.
        return  """
            <!doctype html>
            <html>
            <head>
            <style>
                body { margin:0; }
                img { max-height:100%; max-width:100%; position:absolute; left:-100%; right:-100%; top:-100%; bottom:-100%; margin:auto; }
            </style>
            </head>
               <body>
                 <script> function fire_click() { $endCardClickThroughLogic } </script>
                 <a onclick="fire_click()"> $endCardResource </a>
               </body>
             </html>
    """
            .trimIndent()
    }

    /**
     * The image path runs only when the HTML path returns null.
     */
    fun loadCompanion(vastCompanion: VastCompanion)  {
        buildHtmlEndCard(vastCompanion)?.let {
            endCardHtml = it
        } ?: run {
            endCardHtml = buildImageEndCard(vastCompanion)
        }
    }
}
