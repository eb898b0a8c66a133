/*
 * Parses a companion element: width and height attributes, click-through and resource text,
 * click-tracking URLs, and tracking URLs grouped by event. The constructor reads attributes, then
 * walks child elements. It descends into TrackingEvents with the same handler, so its Tracking
 * children fill the map. merge appends another companion's click trackings and combines the
 * tracking maps through mergeListsInto, while resources and size stay as parsed.
 */
package ads.vast2

import org.w3c.dom.Node
import xml.util.mergeListsInto
import xml.util.forEachAttribute
import xml.util.forEachChildNode
import xml.util.getTextContentOrNull

class VastCompanion(node: Node) {
    private var htmlResource: String? = null
    private var staticResource: String? = null
    private var companionClickThrough: String? = null
    private val companionClickTrackings: MutableList<String> = ArrayList()
    /**
     * The map is insertion-ordered, so events keep the order they first appear in. Each value list
     * gathers URLs from every Tracking element with that event.
     */
    private val trackingMap: MutableMap<TrackingEvent?, MutableList<String>> = LinkedHashMap()
    private var height: String? = null
    private var width: String? = null


    val clickTrackingList: List<String>
        get() = companionClickTrackings

    val trackingMapList: Map<TrackingEvent?, List<String>>
        get() = trackingMap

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

    private fun onAttribute(attrName: String?, attrValue: String?) {
        if (attrName == "height") {
            height = attrValue
        } else if (attrName == "width") {
            width = attrValue
        }
    }

    private fun onChildNode(childName: String, node: Node) {
        when (childName) {
            "CompanionClickThrough" -> {
                companionClickThrough = node.getTextContentOrNull()
            }

            "StaticResource" -> {
                staticResource = node.getTextContentOrNull()
            }

            "HTMLResource" -> {
                htmlResource = node.getTextContentOrNull()
            }

            "TrackingEvents" -> {
                node.forEachChildNode { name: String, child: Node ->
                    onChildNode(name, child)
                }
            }

            "Tracking" -> {
                val vastTracking = VastTracking(node)
                // A Tracking element whose event is null is skipped by returning from this
                // handler. Other children are still processed, because each child gets its own
                // call.
                val event = vastTracking.event ?: return
                val urls = vastTracking.urls
                // The first occurrence of an event copies its URLs into a new list and later ones
                // append, so two start entries with one URL each give a list of two.
                if (trackingMap[event] != null) trackingMap[event]?.addAll(urls) else trackingMap[event] =
                    ArrayList(urls)
            }

            "CompanionClickTracking" -> {
                val trackingValue = node.getTextContentOrNull()
                if (trackingValue != null) companionClickTrackings.add(trackingValue)
            }
        }
    }


    fun merge(vastCompanion: VastCompanion) {
        companionClickTrackings.addAll(vastCompanion.companionClickTrackings)
        trackingMap.mergeListsInto(vastCompanion.trackingMap)
    }

    fun getHtmlResource(): String? {
        return htmlResource
    }

    fun getStaticResource(): String? {
        return staticResource
    }

    fun getCompanionClickThrough(): String? {
        return companionClickThrough
    }

    fun getHeight(): Int {
        // Missing or empty text becomes 0, but other non-numeric text such as "auto" makes toInt
        // throw NumberFormatException.
        val h = height?.takeIf { it.isNotEmpty() } ?: "0"
        return h.toInt()
    }

    fun getWidth(): Int {
        val w = width?.takeIf { it.isNotEmpty() } ?: "0"
        return w.toInt()
    }

}
