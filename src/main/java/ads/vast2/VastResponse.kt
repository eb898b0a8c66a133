/*
 * Parses a VAST root node, taking its version attribute and one VastAd per Ad child. merge folds a
 * wrapper response into this one ad by ad.
 */
package ads.vast2

import ads.vast.log.Logger2
import org.w3c.dom.Node
import xml.util.forEachAttribute
import xml.util.forEachChildNode

class VastResponse(node: Node) {
    private var rawVersion: String? = null
    val ads: MutableList<VastAd> = ArrayList()
    val extensions: MutableList<String> = ArrayList()

    init {
        node.forEachAttribute(::parseAttribute)
        node.forEachChildNode(::parseChild)
    }
    fun getVersion(): Double? {
        var version: Double? = null
        try {
            val ver = rawVersion
            if (ver != null)
                version = ver.toDouble()
        }catch (e:Exception){
            Logger2.debug(Logger2.LogTag.VAST,"[VastResponse] Version parsing failed")
        }
        return version
    }


    private fun parseAttribute(name: String, value: String?) {
        when (name) {
            "version" -> rawVersion = value
        }
    }

    private fun parseChild(name: String, node: Node) {
        when (name) {
            "Ad" -> ads.add(VastAd(node))
        }
    }

    fun merge(that: VastResponse) {
        extensions.addAll(that.extensions)
        // When the wrapper has no ads, only the extensions are taken over.
        if(that.ads.isEmpty()) return
        // On a count mismatch only the last ad is kept and merged with the wrapper's first ad
        if (that.ads.size != ads.size && ads.size>0){
            val lastAd = ads.last()
            ads.clear()
            ads.add(lastAd)
        }
        // If this response has more ads than the wrapper but the counts are equal, each ad pairs
        // with the one at the same index.
        for (i in ads.indices)
            ads[i].mergeWrapper(that.ads[i])
    }
}
