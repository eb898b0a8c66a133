/*
 * Parses an inline ad element from a DOM node into lists of creatives, impression URLs, error URLs
 * and raw nodes that are kept but not interpreted. All parsing happens in the constructor. Later,
 * merge appends a wrapper's impressions and errors and folds each wrapper creative into every
 * inline creative. The getters hand out the live backing lists, so anything merge adds shows up in
 * lists returned earlier.
 */
package ads.vast2

import org.w3c.dom.Node
import xml.util.forEachChildNode
import xml.util.getTextContentOrNull

class InLineAd(node: Node)
{
    private val creatives: MutableList<VastCreative> = ArrayList()
    private val impressions: MutableList<String> = ArrayList()
    private val errors: MutableList<String> = ArrayList()
    private val unhandledNodes: MutableList<Node> = ArrayList()

    init
    {
        node.forEachChildNode { childName: String, node: Node ->
            onChildNode(childName, node)
        }
    }

    /**
     * Elements not named below are dropped. Creatives is walked with this same handler, so its
     * Creative children are collected just as direct ones are.
     */
    private fun onChildNode(childName: String, child: Node)
    {
        when (childName)
        {
            "Extensions" -> unhandledNodes.add(child)
            "AdVerifications" -> unhandledNodes.add(child)
            "Creative" -> creatives.add(VastCreative(child))
            "Creatives" -> child.forEachChildNode { childName: String, node: Node ->
                onChildNode(childName, node)
            }

            "Error" ->
            {
                val error = child.getTextContentOrNull()
                if (error != null) errors.add(error)
            }

            "Impression" ->
            {
                val impression = child.getTextContentOrNull()
                if (impression != null) impressions.add(impression)
            }
        }
    }

    /**
     * Merges the elements from this [InLineAd] with those of the passed [wrapper].
     * @param wrapper [VastWrapper] the tags to merge.
     */
    fun merge(wrapper: VastWrapper)
    {
        impressions.addAll(wrapper.impressions)
        errors.addAll(wrapper.errors)

        // Each wrapper creative is merged into every inline creative, so two of each give four
        // merge calls.
        for (wrapperCreative in wrapper.creatives)
        {
            for (inLineCreative in creatives)
            {
                inLineCreative.merge(wrapperCreative)
            }
        }
    }

    fun getCreatives(): List<VastCreative>
    {
        return creatives
    }

    fun getImpressions(): List<String>
    {
        return impressions
    }

    fun getErrors(): List<String>
    {
        return errors
    }

    fun getUnhandledNodes() = unhandledNodes
}
