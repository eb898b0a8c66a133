package ads.vast2

import org.w3c.dom.Node
import xml.util.XmlNodes

class VastTracking(node: Node) {
    /**
     * When this is null, VastLinear drops the whole tracking entry.
     */
    var event: TrackingEvent? = null
        private set
    val urls: MutableList<String> = ArrayList()

    init {
        XmlNodes.forEachAttribute(node, ::parseEventAttribute)
        XmlNodes.forEachChildNode(node, ::parseChild)
    }

    private fun parseEventAttribute(name: String, value: String?) {
        event = value?.let(TrackingEvent.Parser::parse)
    }

    private fun parseChild(name: String, node: Node) {
        // Whitespace-only text is skipped, but the URL is stored untrimmed.
        val sUrl = node.textContent
        if (sUrl != null && sUrl.trim().isNotEmpty()) urls.add(sUrl)
    }
}
