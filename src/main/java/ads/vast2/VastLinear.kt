/*
 * Parses a linear creative node by walking its children through one dispatcher, onChildNode, which
 * recurses into container elements. Media files, click trackings and tracking URLs are collected
 * along the way, and tracking URLs are grouped by event. merge later folds a second parsed
 * VastLinear into this one.
 */
package ads.vast2

import org.w3c.dom.Node
import xml.util.forEachChildNode
import xml.util.mergeListsInto
import xml.util.getTextContentOrNull

class VastLinear(node: Node)
{
    private var duration:String? = null
    val mediaFiles: MutableList<MediaFile> = ArrayList()
    val clickTrackings: MutableList<String> = ArrayList()
    /**
     * Each event maps to all of its URLs, gathered across every Tracking element that names it.
     */
    val trackingMap = mutableMapOf<TrackingEvent,MutableList<String>>()
    var icon: VastIcon?=null
        private set
    var clickThrough: String? = null
        private set
    init { node.forEachChildNode(::onChildNode) }

    /**
     * Container names call back into this same function, so their children land in the same fields
     * as top-level ones.
     */
    private fun onChildNode(name:String, node: Node) {
        when (name) {
            // Container elements: descend into their children
            "VideoClicks" -> { node.forEachChildNode(::onChildNode) }
            "MediaFiles" -> { node.forEachChildNode(::onChildNode) }
            "Duration" -> { duration = node.getTextContentOrNull() }
            "MediaFile" -> { mediaFiles.add(MediaFile(node)) }
            "TrackingEvents" -> { node.forEachChildNode(::onChildNode) }

            "Icon"       -> { this.icon= VastIcon(node) }
            "Tracking"   -> {
                val tracking= VastTracking(node)
                  val sEvent= tracking.event
                  // A Tracking element whose event is null is dropped without adding any URLs.
                  if(sEvent==null) return
                // Appends to an existing list, so two Tracking elements for the same event with
                // one URL each give a list of two.
                val l= trackingMap[sEvent]
                if(l!=null)
                    l.addAll(tracking.urls)
                else
                    trackingMap[sEvent]= tracking.urls.toMutableList()
            }
            "ClickThrough" -> { clickThrough = node.getTextContentOrNull() }
            "ClickTracking" -> { node.getTextContentOrNull()?. let(clickTrackings::add) }
            else -> {}
        }
    }


    /**
     * Combines the tracking maps through mergeListsInto and appends that's click trackings. The
     * icon is merged only when both sides have one. Media files, duration and click-through stay
     * as parsed here.
     */
    fun merge(that: VastLinear) {
        trackingMap.mergeListsInto(that.trackingMap)
        clickTrackings.addAll(that.clickTrackings)
        that.icon?.let { icon?.merge(it) }
    }
}
