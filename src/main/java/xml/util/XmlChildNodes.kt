package xml.util

import org.w3c.dom.Node
import org.w3c.dom.NodeList

// Utility to iterate a node's direct children with (name, node) callback.
object XmlChildNodes {
  /**
   * Visits text and comment nodes as well as elements, like Node.forEachChildNode.
   */
  inline fun forEachChild(node: Node, onChildNode: (String, Node) -> Unit) {
    val children: NodeList = node.childNodes
    for (i in 0 until children.length) {
      val child = children.item(i)
      onChildNode(child.nodeName, child)
    }
  }
}
