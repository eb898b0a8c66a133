package xml.util

import org.w3c.dom.CharacterData
import org.w3c.dom.Node
import org.w3c.dom.NodeList

// Returns the first non-blank, trimmed text found in the node's child CharacterData nodes.
fun Node.getTextContentOrNull(): String? {
  val children: NodeList = childNodes ?: return null
  for (i in 0 until children.length) {
    // Element children are skipped. Comments and CDATA are CharacterData too, so their text can be
    // returned.
    val child = children.item(i) as? CharacterData ?: continue
    val content = child.data?.trim()?.toString()
    // Whitespace-only text trims to empty and is skipped.
    if (content != null && content.isNotEmpty()) {
      return content
    }
  }
  return null
}

// Iterate over attributes (name, value). Preserves empty values.
inline fun Node.forEachAttribute(onAttribute: (String, String?) -> Unit) {
  // Only elements carry attributes. For other node types this is null and nothing is visited.
  val attrs = this.attributes ?: return
  for (i in 0 until attrs.length) {
    val attribute = attrs.item(i)
    onAttribute(attribute.nodeName, attribute.nodeValue)
  }
}

// Iterate direct child nodes (name, node).
inline fun Node.forEachChildNode(onChildNode: (String, Node) -> Unit) {
  val children = this.childNodes
  for (i in 0 until children.length) {
    val node = children.item(i)
    onChildNode(node.nodeName, node)
  }
}
