/*
 * Parses an icon element into size, position, timing and framework attributes kept as raw strings,
 * resource and click-through text, and lists of click-tracking and view-tracking URLs. The
 * constructor reads attributes first, then child elements. It descends into IconClicks with the
 * same handler, so the click-through and click-tracking entries inside it are captured. merge
 * appends another icon's view and click tracking URLs, and every other field keeps the value
 * parsed here.
 */
package ads.vast2

import org.w3c.dom.Node
import xml.util.forEachAttribute
import xml.util.forEachChildNode
import xml.util.getTextContentOrNull

class VastIcon(node: Node) {

    private var staticResource: String? = null
    private var htmlResource: String? = null
    private var iconClickThrough: String? = null
    private val iconClickTrackings: MutableList<String> = ArrayList()
    /**
     * These read-only fields point to the same list objects as the mutable fields above rather
     * than to copies, so they reflect every later add.
     */
    private val iconClickTrackingList: List<String> = iconClickTrackings
    private val iconViewTrackings: MutableList<String> = ArrayList()
    private val iconViewTrackingList: List<String> = iconViewTrackings
    private var width: String? = null
    private var height: String? = null
    private var xPosition: String? = null
    private var yPosition: String? = null
    private var pxratio: String? = null
    private var offset: String? = null
    private var duration: String? = null
    private var apiFramework: String? = null
    private var program: String? = null


    init {
        node.forEachAttribute { attributeName: String, value: String? ->
            onAttribute(
                attributeName,
                value
            )
        }
        node.forEachChildNode { childName: String, node: Node ->
            onChildNode(
                childName,
                node
            )
        }
    }

    /**
     * Values are kept as raw attribute strings without parsing, so an xPosition of "left" and one
     * of "12" are stored alike. Names not listed are ignored.
     */
    private fun onAttribute(attrName: String?, attrValue: String?) {
        when (attrName) {
            "height" -> height = attrValue
            "width" -> width = attrValue
            "duration" -> duration = attrValue
            "apiFramework" -> apiFramework = attrValue
            "program" -> program = attrValue
            "offset" -> offset = attrValue
            "pxratio" -> pxratio = attrValue
            "xPosition" -> xPosition = attrValue
            "yPosition" -> yPosition = attrValue
        }
    }

    /**
     * Tracking entries with no text are skipped. A resource or click-through takes whatever
     * getTextContentOrNull returns, so a later element replaces an earlier value, even with null.
     */
    private fun onChildNode(childName: String, node: Node) {
        when (childName) {

            "IconClickTracking" -> {
                val trackingValue = node.getTextContentOrNull()
                if (trackingValue != null) this.iconClickTrackings.add(trackingValue)
            }

            "IconViewTracking" -> {
                val trackingValue = node.getTextContentOrNull()
                if (trackingValue != null) this.iconViewTrackings.add(trackingValue)
            }

            "HTMLResource" -> {
                htmlResource = node.getTextContentOrNull()
            }

            "StaticResource" -> {
                staticResource = node.getTextContentOrNull()
            }

            "IconClicks" -> {
                node.forEachChildNode { childName: String, node: Node ->
                    onChildNode(
                        childName,
                        node
                    )
                }
            }

            "IconClickThrough" -> {
                iconClickThrough = node.getTextContentOrNull()
            }
        }
    }


    fun merge(icon: VastIcon) {
        iconViewTrackings.addAll(icon.iconViewTrackings)
        iconClickTrackings.addAll(icon.iconClickTrackings)
    }

}
