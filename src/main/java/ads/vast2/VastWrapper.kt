/*
 * Parses a wrapper node, collecting its ad tag URI, impression and error URLs, and one
 * VastCreative per Creative. The Creatives container is recursed into, so nested Creative elements
 * are found.
 */
package ads.vast2

import org.w3c.dom.Node
import xml.util.forEachChildNode
import xml.util.getTextContentOrNull

class VastWrapper(node: Node) {
    var adTagUri: String? = null
        private set
    val impressions: MutableList<String> = ArrayList()
    val errors: MutableList<String> = ArrayList()
    val creatives: MutableList<VastCreative> = ArrayList()

    init {
        node.forEachChildNode(::onChildNode)
    }

    private fun onChildNode(name: String, node: Node) {
        // A second VASTAdTagURI overwrites the first, while Impression and Error text with a null
        // value is skipped.
        when (name) {
            "VASTAdTagURI" -> adTagUri = node.getTextContentOrNull()
            "Impression" -> node.getTextContentOrNull()?.let(impressions::add)
            "Error" -> node.getTextContentOrNull()?.let(errors::add)
            "Creatives" -> node.forEachChildNode(::onChildNode)
            "Creative" -> creatives.add(VastCreative(node))
        }
    }
}
