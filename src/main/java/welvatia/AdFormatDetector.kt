/*
 * Classifies ad markup as VAST, MRAID, HTML or UNKNOWN, and returns the kind with a confidence
 * level and the reasons for it. detect removes a leading byte order mark and tries to parse the
 * text as XML to get its root tag. It then checks in a fixed order: a VAST root wins outright,
 * then MRAID is scored from text clues and the root tag, then generic HTML markers are tried, and
 * otherwise the result is UNKNOWN.
 */
package welvatia

import ads.vast.log.Logger2
import java.io.ByteArrayInputStream
import java.io.IOException
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.xml.sax.SAXException

object AdFormatDetector {

    fun detect(content: String): WelvaTiaDetection {
        logError("detect content=${content.take(100)}")
        // Whitespace-only input also stops here, before any parsing. Each check below returns at
        // its first match, so markup with a VAST root is never scored as MRAID.
        if (content.isBlank()) {
            return WelvaTiaDetection(
                kind = MarkupKind.UNKNOWN,
                confidence = DetectionConfidence.LOW,
                reasons = listOf("Content is blank")
            ).also { logDebug(it.toString()) }
        }

        val normalized = stripBom(content)
        // This is null when the text is not well-formed XML, which is common for HTML fragments.
        val rootTag = extractRootTag(normalized)
        logError("rootTag=$rootTag")

        detectVast(rootTag)?.let {
            logDebug(it.toString())
            return it
        }

        detectMraid(content = normalized, rootTag = rootTag)?.let {
            logDebug(it.toString())
            return it
        }

        // This is reached when the MRAID score stays below 4, so HTML with a few stray MRAID words
        // still counts as HTML.
        if (containsHtml(normalized)) {
            return WelvaTiaDetection(
                kind = MarkupKind.HTML,
                confidence = DetectionConfidence.MEDIUM,
                reasons = listOf("Detected HTML-like markup")
            ).also { logDebug(it.toString()) }
        }

        return WelvaTiaDetection(
            kind = MarkupKind.UNKNOWN,
            confidence = DetectionConfidence.LOW,
            reasons = listOf("No reliable VAST or MRAID indicators found")
        ).also { logDebug(it.toString()) }
    }

    private fun detectVast(rootTag: String?): WelvaTiaDetection? {
        // The nullable equals returns false for a null root, and the match ignores case, so <vast>
        // also counts.
        if (rootTag.equals("VAST", ignoreCase = true)) {
            return WelvaTiaDetection(
                kind = MarkupKind.VAST,
                confidence = DetectionConfidence.HIGH,
                reasons = listOf("XML root tag is <VAST>")
            )
        }
        return null
    }


    /**
     * Adds points for substring clues and maps the total to HIGH at 7 or more, MEDIUM at 4 to 6,
     * and null below that. For example, an HTML page that loads mraid.js and calls mraid.open(
     * scores 4 + (3 + 1) + 1 for the mraid reference + 1 for HTML = 10, which is HIGH.
     */
    private fun detectMraid(content: String, rootTag: String?): WelvaTiaDetection? {
        val lower = content.lowercase()
        val reasons = mutableListOf<String>()
        var score = 0

        // The patterns are lowercase to match the lowercased text, and each ends in "(" so that
        // only calls match.
        val strongApiCalls = listOf(
            "mraid.getstate(",
            "mraid.getversion(",
            "mraid.isviewable(",
            "mraid.getplacementtype(",
            "mraid.open(",
            "mraid.close(",
            "mraid.expand(",
            "mraid.resize(",
            "mraid.playvideo(",
            "mraid.storepicture(",
            "mraid.usecustomclose(",
            "mraid.createcalendarevent(",
            "mraid.supports(",
            "mraid.addeventlistener(",
            "mraid.removeeventlistener("
        ).filter { it in lower }
        logError(
            "strongApiCalls=$strongApiCalls"
        )

        val eventNames = listOf(
            "mraid.error",
            "mraid.ready",
            "mraid.sizechange",
            "mraid.statechange",
            "mraid.viewablechange",
        ).filter { it in lower }
        logError(
            "eventNames=$eventNames"
        )

        if ("mraid.js" in lower) {
            score += 4
            reasons += "Contains mraid.js"
        }

        if (strongApiCalls.isNotEmpty()) {
            // The bonus is capped at 3, so API calls add 4 to 6 points, and the reason lists at
            // most five of them.
            score += 3 + minOf(strongApiCalls.size, 3)
            reasons += "Contains MRAID API calls: ${strongApiCalls.take(5).joinToString()}"
        }

        if (eventNames.isNotEmpty()) {
            score += 1
            reasons += "Contains MRAID event names: ${eventNames.take(5).joinToString()}"
        }

        // A bare "mraid." counts only when the text also looks like HTML.
        if ("window.mraid" in lower || ("mraid." in lower && containsHtml(content))) {
            score += 1
            reasons += "Contains mraid object reference"
        }

        if (containsHtml(content)) {
            score += 1
            reasons += "Content looks like HTML"
        }

        // An html root or a null root leaves the score as it is, but any other XML root costs 2
        // points. For example, mraid.js plus one API call in XML with no HTML-like tags scores 4 +
        // 4 - 2 = 6, which is MEDIUM.
        if (rootTag.equals("html", ignoreCase = true)) {
            // parsed html + mraid clues => likely MRAID ad document
        } else if (rootTag.equals("VAST", ignoreCase = true)) {
            return null
        } else if (rootTag != null) {
            score -= 2
            reasons += "Parsed as XML with non-HTML root <$rootTag>"
        }

        return when {
            score >= 7 -> WelvaTiaDetection(
                kind = MarkupKind.MRAID,
                confidence = DetectionConfidence.HIGH,
                reasons = reasons
            )
            score >= 4 -> WelvaTiaDetection(
                kind = MarkupKind.MRAID,
                confidence = DetectionConfidence.MEDIUM,
                reasons = reasons
            )
            else -> null
        }
    }

    private fun extractRootTag(content: String): String? {
        val document = parseXml(content)
        logError("document=$document")
        // This is the root element's qualified name as written, so a prefixed <v:VAST> does not
        // match "VAST".
        return document?.documentElement?.tagName
    }

    private fun containsHtml(content: String): Boolean {
        val value = content.trim()
        // The tests are case-insensitive substring checks anywhere in the text. "<a " needs its
        // trailing space, so a tag like <abbr does not count.
        if (value.contains("<!doctype html", ignoreCase = true)) return true

        val lower = value.lowercase()
        return lower.contains("<html") ||
                lower.contains("<head") ||
                lower.contains("<body") ||
                lower.contains("<script") ||
                lower.contains("<meta") ||
                lower.contains("<div") ||
                lower.contains("<style") ||
                lower.contains("<a ") ||
                lower.contains("<!doctype html")
    }

    private fun stripBom(value: String): String {
        return if (value.isNotEmpty() && value[0] == '\uFEFF') value.substring(1) else value
    }

    private fun parseXml(content: String): Document? {
        return try {
            val factory = DocumentBuilderFactory.newInstance().apply {
                isNamespaceAware = true
                // Keep external entities and DTDs from being resolved; not every parser supports these features
                runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
                runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
                runCatching { setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
            }
            val builder = factory.newDocumentBuilder()
            // Trimming lets input with leading whitespace before an XML declaration still parse.
            val cleaned = stripBom(content).trim()
            val document = builder.parse(ByteArrayInputStream(cleaned.toByteArray(Charsets.UTF_8)))
            document.documentElement?.normalize()
            document
        } catch (e: SAXException) {
            logError("Could not create document due to ${e.stackTraceToString()}", e)
            null
        } catch (e: IOException) {
            logError("Could not create document due to ${e.stackTraceToString()}", e)
            null
        } catch (e: Exception) {
            // Every failure, configuration errors included, becomes null, and detection goes on
            // without a root tag.
            logError("Could not create document due to ${e.stackTraceToString()}", e)
            null
        }
    }

    private fun logDebug(message: String) {
        Logger2.debug(Logger2.LogTag.FORMAT, "$TAG $message")
    }

    private fun logError(message: String, throwable: Throwable? = null) {
        // This writes at verbose level even though the method is named logError. It is used for
        // routine trace output as well as for parse failures.
        Logger2.verbose(Logger2.LogTag.FORMAT, "$TAG $message", throwable)
    }

    private const val TAG = "[AdFormatDetector]"
}
