/*
 * Parses an ad element into its id attribute and either an inline or a wrapper part, reading
 * attributes before child elements in the constructor. mergeWrapper lets an ad that has inline
 * content take on the impressions, errors and creatives of another ad's wrapper.
 */
package ads.vast2

import org.w3c.dom.Node
import xml.util.forEachAttribute
import xml.util.forEachChildNode

class VastAd(node: Node) {

    private var inLine: InLineAd? = null
    private var wrapper: VastWrapper? = null
    private var id: String? = null

    init {

        node.forEachAttribute { attributeName: String, value: String? ->
            onAttribute(
                attributeName,
                value
            )
        }
        node.forEachChildNode { childNodeName: String, childNode: Node ->
            onChildNode(
                childNodeName,
                childNode
            )
        }
    }

    private fun onAttribute(attributeName: String?, value: String?) {
        if (attributeName == "id") id = value
    }

    /**
     * Other child names are ignored, and a repeated InLine or Wrapper replaces the one read before
     * it.
     */
    private fun onChildNode(childNodeName: String, childNode: Node) {
        if (childNodeName == "InLine") inLine =
            InLineAd(childNode) else if (childNodeName == "Wrapper") wrapper =
            VastWrapper(
                childNode
            )
    }

    fun getInLine(): InLineAd? {
        return inLine
    }

    fun getWrapper(): VastWrapper? {
        return wrapper
    }

    fun mergeWrapper(other: VastAd) {
        if (other.wrapper != null && inLine != null) inLine!!.merge(other.wrapper!!)
    }
}
