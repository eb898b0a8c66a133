/*
 * Parses a non-linear creative node, keeping its click-through, static and HTML resources and
 * click-tracking URLs. Only the click-tracking list takes part in merge.
 */
package ads.vast2

import org.w3c.dom.Node
import xml.util.forEachChildNode
import xml.util.getTextContentOrNull

class VastNonLinear(node: Node) {
    private var clickThrough: String? = null
    private var staticResource: String? = null
    private val clickTrackings: MutableList<String> = ArrayList()
    private var htmlResource: String? = null

    init {
        node.forEachChildNode(::parseChild)
    }

    private fun parseChild(name: String, node: Node) {
        when (name) {
            "NonLinearClickThrough" -> clickThrough = node.getTextContentOrNull()
            "StaticResource" -> staticResource = node.getTextContentOrNull()
            "NonLinearClickTracking" -> node.getTextContentOrNull()?.let(clickTrackings::add)
            "HTMLResource" -> htmlResource = node.getTextContentOrNull()
        }
    }

    /**
     * Appends that's click trackings after this one's; the resources and click-through stay as
     * parsed here.
     */
    fun merge(that: VastNonLinear) {
        clickTrackings.addAll(that.clickTrackings)
    }
}
