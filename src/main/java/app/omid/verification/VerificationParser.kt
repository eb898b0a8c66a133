/*
 * Turns VAST DOM nodes into VerificationDetails records, then into OMID VerificationScriptResource
 * objects. parseVerifications picks how to walk the nodes by VAST version. Below 4.1 it digs
 * Verification elements out of Extensions/Extension/AdVerifications wrappers and builds each one
 * with parseVerification. Otherwise it reads the Verification children of top-level
 * AdVerifications nodes directly. Both paths read element text through getFirstChildText, and
 * toVerificationScriptResources then drops any entry without a URL.
 */
package app.omid.verification

import com.iab.omid.library.aurion11.adsession.VerificationScriptResource
import java.net.URL
import ads.vast.log.Logger2
import org.w3c.dom.CharacterData
import org.w3c.dom.Node
import org.w3c.dom.NodeList

/**
 * Extracts OMID verification details.
 */

private fun getNonBlankText(node: Node): String? {
    // Only CharacterData children (text, CDATA or comments) yield text; elements give null, and
    // whitespace-only text counts as absent.
    val text = (node as? CharacterData)?.data?.trim()
    return if (text.isNullOrEmpty()) {
        null
    } else {
        text
    }
}

/**
 * Returns the trimmed text of the first child with non-blank character data, so "<X>\n  <![CDATA[
 * abc ]]></X>" yields "abc" after skipping the leading whitespace node.
 */
private fun getFirstChildText(node: Node): String? {
    val childNodes: NodeList = node.childNodes ?: return null
    // First child whose text is not blank
    val textNode = (0 until childNodes.length)
        .firstOrNull { index -> getNonBlankText(childNodes.item(index)) != null }
        ?.let { index -> childNodes.item(index) }
    return textNode?.let { getNonBlankText(it) }
}

/**
 * Null or non-Verification nodes give null; any other node always yields a record, even when url,
 * vendor and params are all null.
 */
private fun parseVerification(node: Node?): VerificationDetails? {
    if (node == null || node.nodeName != "Verification") {
        return null
    }

    val vendor = node.attributes?.getNamedItem("vendor")?.nodeValue
    var url: URL? = null
    var params: String? = null

    val childNodes = node.childNodes!!
    // Every child is scanned, so a later JavaScriptResource or VerificationParameters replaces an
    // earlier one.
    for (index in 0 until childNodes.length) {
        val childNode: Node = childNodes.item(index)
        if (childNode.nodeName == "JavaScriptResource") {
            // Missing text (URL(null)) or a malformed URL throws here; the error is logged and url
            // keeps its prior value.
            runCatching {
                url = URL(getFirstChildText(childNode))
            }.onFailure {
                Logger2.error(Logger2.LogTag.OM, "[OpenMeasurement] Failed to create an URL.", it)
            }
        }
        if (childNode.nodeName == "VerificationParameters") {
            params = getFirstChildText(childNode)
        }
    }
    return VerificationDetails(
        vendor = vendor,
        url = url,
        params = params,
    )
}

fun List<VerificationDetails>.toVerificationScriptResources(): List<VerificationScriptResource> {
    val list = mutableListOf<VerificationScriptResource?>()
    forEach { details ->
        val scriptResource = when {
            details.vendor != null && details.url != null && details.params != null -> {
                VerificationScriptResource.createVerificationScriptResourceWithParameters(details.vendor, details.url, details.params)
            }
            details.url != null -> {
                VerificationScriptResource.createVerificationScriptResourceWithoutParameters(details.url)
            }
            else -> null
        }
        list.add(scriptResource)
    }
    return list.filterNotNull()
}

fun parseVerifications(
    inLineExtensions: List<Node>?,
    version: Double,
): List<VerificationDetails> {
    // For example, version 4.0 takes this nested path while 4.1 reads the passed AdVerifications
    // nodes directly; a null list yields an empty result on both paths.
    if (version < 4.1) {
        return inLineExtensions
            ?.asSequence()
            ?.filter(::isExtensionsNode)
            ?.flatMap { getExtensionNodes(it) }
            ?.flatMap { getVerificationNodes(it) }
            ?.mapNotNull { parseVerification(it) }
            ?.toList()
            ?: emptyList()
    }

    val adNVerifications = inLineExtensions?.filter { it.nodeName == "AdVerifications" } ?: return emptyList()
    val nodes = adNVerifications.flatMap {
        val childNodes = it.childNodes
        (0 until childNodes.length).mapNotNull { index -> childNodes.item(index) }.filter { child ->
            child.nodeName == "Verification"
        }
    }
    // Unlike parseVerification, this takes the first JavaScriptResource and VerificationParameters
    // child and drops a Verification whose URL is absent or fails to parse.
    return nodes.mapNotNull { verification ->
        val vendor = verification.attributes?.getNamedItem("vendor")?.nodeValue
        val params = verification.childNodes.let { childNodes ->
            (0 until childNodes.length)
                .firstOrNull { index -> childNodes.item(index).nodeName == "VerificationParameters" }
                ?.let { index -> getFirstChildText(childNodes.item(index)) }
        }
        val url = verification.childNodes.let { childNodes ->
            (0 until childNodes.length)
                .firstOrNull { index -> childNodes.item(index).nodeName == "JavaScriptResource" }
                ?.let { index -> getFirstChildText(childNodes.item(index)) }
        }
        if (url != null) {
            runCatching {
                VerificationDetails(vendor, java.net.URL(url), params)
            }.onFailure {
                Logger2.error(Logger2.LogTag.OM, "[OpenMeasurement] Failed to create an URL.", it)
            }.getOrNull()
        } else {
            null
        }
    }
}

private fun isExtensionsNode(node: Node): Boolean {
    return node.nodeName == "Extensions"
}

private fun getExtensionNodes(node: Node): List<Node> {
    val childNodes = node.childNodes
    return (0 until childNodes.length).mapNotNull { childNodes.item(it) }.filter { it.nodeName == "Extension" }
}

private fun getVerificationNodes(node: Node): List<Node> {
    val childNodes = node.childNodes
    // Flattens each AdVerifications child of one Extension into its Verification children, in
    // document order.
    return (0 until childNodes.length).mapNotNull { childNodes.item(it) }.filter { it.nodeName == "AdVerifications" }.flatMap {
        val adVerificationChildren = it.childNodes
        (0 until adVerificationChildren.length).mapNotNull { index -> adVerificationChildren.item(index) }.filter { adVerification ->
            adVerification.nodeName == "Verification"
        }
    }
}
