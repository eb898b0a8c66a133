/*
 * Checks the XML node helpers forEachChildNode, getTextContentOrNull and forEachAttribute on a
 * small parsed VAST document: finding nested elements by name, trimming text around CDATA,
 * returning null for an element without text, and reading attributes.
 */
package xml.util

import javax.xml.parsers.DocumentBuilderFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.w3c.dom.Node

class XmlNodesTest {

    /**
     * Returns the first direct child with that name, ignoring later duplicates, or null when none
     * matches.
     */
    private fun Node.child(name: String): Node? {
        var found: Node? = null
        forEachChildNode { childName, node -> if (childName == name && found == null) found = node }
        return found
    }

    @Test
    fun findsNestedNodesTheirTextAndAttributes() {
        val xml = """<VAST version="4.0"><Ad id="a1"><Creative>
            <MediaFile type="video/mp4"> <![CDATA[ https://cdn.test/v.mp4 ]]> </MediaFile></Creative></Ad></VAST>"""
        val root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(xml.byteInputStream()).documentElement

        val ad = root.child("Ad")!!
        val media = ad.child("Creative")!!.child("MediaFile")!!
        // The spaces inside the CDATA and the whitespace around it are expected to be trimmed
        // away.
        assertEquals("https://cdn.test/v.mp4", media.getTextContentOrNull())
        // Ad's only child is an element, so null is expected even though DOM textContent would
        // include the URL below it.
        assertNull(ad.getTextContentOrNull())
        assertNull(ad.child("Missing"))

        val attributes = mutableMapOf<String, String?>()
        media.forEachAttribute { name, value -> attributes[name] = value }
        assertEquals(mapOf("type" to "video/mp4"), attributes)
    }
}
