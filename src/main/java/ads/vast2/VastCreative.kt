/*
 * Parses a creative element into an optional linear part, an optional non-linear part, an adID
 * attribute and a list of companions. Companion children are collected whether they appear
 * directly or inside CompanionAds, which is walked with the same handler. merge folds another
 * creative's parts into this one only where both sides have that part.
 */
package ads.vast2

import org.w3c.dom.Node
import xml.util.XmlChildNodes
import xml.util.forEachAttribute
import xml.util.forEachChildNode

class VastCreative(node: Node) {

    private var linear: VastLinear? = null
    private var nonLinearAds: VastNonLinear? = null
    private var adId: String? = null
    private val companions: MutableList<VastCompanion> = ArrayList()

    val companionsList: List<VastCompanion>
        get() = companions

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

    private fun onAttribute(attributeName: String?, value: String?) {
        if (attributeName == "adID") adId = value
    }

    private fun onChildNode(childName: String, node: Node) {
        when (childName) {
            "Linear" -> linear = VastLinear(node)
            "NonLinearAds" -> nonLinearAds = VastNonLinear(node)
            "Companion" -> companions.add(VastCompanion(node))
            "CompanionAds" -> XmlChildNodes.forEachChild(node) { childName: String, node: Node ->
                onChildNode(
                    childName,
                    node
                )
            }
        }
    }

    /**
     * The linear and non-linear parts are merged only when both creatives have them; otherwise
     * this creative's part stays unchanged. Each of the other creative's companions is merged into
     * every companion here, so two and three give six merge calls.
     */
    fun merge(vastCreative: VastCreative) {
        if (vastCreative.linear != null && linear != null) linear!!.merge(vastCreative.linear!!)
        if (vastCreative.nonLinearAds != null && nonLinearAds != null) nonLinearAds!!.merge(
            vastCreative.nonLinearAds!!
        )

        for (otherCompanion in vastCreative.companions) {
            for (companion in companions) {
                companion.merge(otherCompanion)
            }
        }

    }

    fun getLinear(): VastLinear? {
        return linear
    }

}
