/*
 * Builds a media file description from a DOM node by copying recognised attributes into fields and
 * taking the node's text content as the url. Attribute names not listed in applyAttribute are
 * ignored.
 */
package ads.vast2

import org.w3c.dom.Node
import xml.util.forEachAttribute
import xml.util.getTextContentOrNull

class MediaFile(node: Node) {
    private var delivery: String? = null
    var type: String? = null
        private set
    private var id: String? = null
    private var bitrate: String? = null
    private var rawWidth: String? = null
    private var rawHeight: String? = null

    /**
     * A missing width or height attribute reads as the string "0", never null.
     */
    fun getWidth(): String = rawWidth ?: "0"
    fun getHeight(): String = rawHeight ?: "0"

    val url: String?

    init {
        node.forEachAttribute(::applyAttribute)
        url = node.getTextContentOrNull()
    }

    /**
     * A repeated attribute name overwrites the earlier value.
     */
    private fun applyAttribute(name: String, value: String?) {
        when (name) {
            "delivery" -> delivery = value
            "type" -> type = value
            "id" -> id = value
            "bitrate" -> bitrate = value
            "width" -> rawWidth = value
            "height" -> rawHeight = value
        }
    }
}
