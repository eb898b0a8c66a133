/*
 * Parses one Tracking element into its event, read from the event attribute, and the URLs given by
 * its child nodes' text.
 */
package ads.vast2

import org.w3c.dom.Node
import xml.util.forEachAttribute
import xml.util.forEachChildNode

class VastTracking(node: Node) {
    var event: TrackingEvent? = null
        private set
    val urls: MutableList<String> = ArrayList()

    init {
        node.forEachAttribute(::parseEventAttribute)
        node.forEachChildNode(::parseChild)
    }

    private fun parseEventAttribute(name: String, value: String?) {
        // A null value leaves event null, so VastLinear skips the element.
        if (name == "event") event = value?.let(TrackingEvent::findByValue)
    }

    private fun parseChild(name: String, node: Node) {
        val sUrl = node.textContent
        // Blank or whitespace-only text is skipped, while non-blank text is stored untrimmed.
        if (sUrl != null && sUrl.trim().isNotEmpty()) urls.add(sUrl)
    }
}
