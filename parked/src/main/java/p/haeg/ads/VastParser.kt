package p.haeg.ads

import android.text.TextUtils
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import kotlinx.coroutines.CoroutineDispatcher
import org.json.JSONException
import org.json.JSONObject

/**
 * Base class for parsing VAST (Video Ad Serving Template) XML responses.
 *
 * Implements dynamic regex pattern matching for click-through URL extraction.
 * Patterns are loaded from the Yandex ad network configuration when available.
 */
abstract class VastParser(adFormat: AdFormat, coroutineDispatcher: CoroutineDispatcher) :
    DataEnricherTask(coroutineDispatcher), DataEnricher {

    /**
     * Null when no Yandex config is registered or it is not an AdNetworkConfig; the default keys
     * and pattern below then apply.
     */
    val config: AdNetworkConfig? =
        AdManagerRegistry.getInstance().getAdNetworkConfig(AdSdk.YANDEX, adFormat) as? AdNetworkConfig
    val adKeys: Array<String> =
        config?.getClickUrlKeys() ?: AdNetworkConfig.DEFAULT_CLICK_URL_KEYS
    /**
     * The default pattern stops at a quote, whitespace, '<' or backslash, so a URL ends at its
     * JSON, attribute or tag delimiter.
     */
    val urlPattern: Regex = compilePattern(
        config?.getClickUrlPattern() ?: "https?://[^\"\\s<\\\\]+"
    )
    /**
     * Set only when content had no ClickThrough and a URL was found; CLICK_URL reports an empty
     * string otherwise.
     */
    var clickThroughUrl: String? = null

    override fun enrichData(params: AdData2, dataEnricherCallback: DataEnricherCallback) {
        enrich(
            params,
            dataEnricherCallback,
            EnrichedDataType.CONTENT to { injectClickThroughIntoJson(params.getContent()) },
            EnrichedDataType.CLICK_URL to { clickThroughUrl.orEmpty() }
        )
    }

    /**
     * Parse JSON for ge_vast_content and inject ClickThrough if missing.
     * @return JSONObject with injected ClickThrough, or original if no injection needed
     */
    fun injectClickThroughIntoJson(content: JSONObject?): JSONObject? {
        if (content == null) return null

        try {
            val vastXml = content.optString("ge_vast_content", "")
            if (TextUtils.isEmpty(vastXml)) return content

            // Check if it already has a ClickThrough (case-sensitive)
            if (vastXml.contains("<ClickThrough")) return content

            // Recorded before injection, so the URL is still reported even when no injection point
            // exists.
            val clickUrl = findClickUrl(vastXml) ?: return content
            clickThroughUrl = clickUrl

            val modifiedXml = injectClickThrough(vastXml, clickUrl) ?: return content
            // Mutates the caller's JSONObject in place; the same instance is returned.
            content.put("ge_vast_content", modifiedXml)
            return content

        } catch (e: JSONException) {
            ErrorLogger.log(e)
            return content
        }
    }

    /**
     * Search for click URL in vast content.
     * Dispatches to [extractJsonValue] for JSON keys or [extractTagValue] for XML tag keys.
     */
    fun findClickUrl(vastXml: String): String? {
        for (key in adKeys) {
            // A key starting with "<" names a tag, e.g. "<ClickUrl>" searches tag ClickUrl; others
            // are JSON keys. The first key in adKeys that yields a URL wins.
            val result = if (key.startsWith("<")) extractTagValue(vastXml, key.trim('<', '>')) else extractJsonValue(vastXml, key)
            if (result != null) return result
        }
        return null
    }

    /**
     * Inject ClickThrough into VideoClicks element.
     * Handles: existing VideoClicks, a new VideoClicks before MediaFiles, and a new VideoClicks before </Linear> as fallback.
     */
    fun injectClickThrough(vastXml: String, clickUrl: String): String? {
        val clickThrough = "<ClickThrough><![CDATA[$clickUrl]]></ClickThrough>"
        val videoClicks = "<VideoClicks>$clickThrough</VideoClicks>"

        // Split uses limit 2, so only the first marker occurrence is used; the marker is
        // re-appended because split drops it.
        fun inserted(split: List<String>, insert: String, marker: String): String? {
            if (split.size < 2) return null
            return buildString {
                append(split[0])
                append(insert)
                append(marker)
                append(split[1])
            }
        }

        // An existing VideoClicks is preferred so a second VideoClicks element is never added.
        return when {
            // VideoClicks element already exists — insert ClickThrough before its close
            vastXml.contains("</VideoClicks>") -> inserted(vastXml.split("</VideoClicks>", limit = 2), clickThrough, "</VideoClicks>")

            // Create VideoClicks before MediaFiles
            vastXml.contains("<MediaFiles") -> inserted(vastXml.split("<MediaFiles", limit = 2), videoClicks, "<MediaFiles")

            // Fallback: create VideoClicks before </Linear>
            vastXml.contains("</Linear>") -> inserted(vastXml.split("</Linear>", limit = 2), videoClicks, "</Linear>")

            // No injection point found
            else -> null
        }
    }

    /** Compile pattern string into Regex, returning a safe fallback on invalid pattern. */
    fun compilePattern(pattern: String): Regex {
        // An invalid configured pattern is logged and replaced by the default pattern.
        return try { Regex(pattern) } catch (e: Exception) {
            ErrorLogger.log(e); Regex("https?://[^\"\\s<\\\\]+")
        }
    }

    /** Extract value from an XML tag. Strips a trailing CDATA end marker if present. */
    fun extractTagValue(source: String, tag: String): String? {
        val openTag = "<$tag"
        // Case-sensitive prefix match, so it also hits longer tag names starting with the same
        // text.
        val startIdx = source.indexOf(openTag, 0, false)
        if (startIdx < 0) return null

        val endIdx = source.indexOf("</$tag>", startIdx, false)
        // Without a closing tag the search runs to the end of the source.
        val region = if (endIdx > startIdx) source.substring(startIdx, endIdx) else source.substring(startIdx)
        val match = urlPattern.find(region)?.value ?: return null

        // Strip a trailing CDATA end marker: url]]>
        return match.dropCDATA()
    }

    private fun String.dropCDATA() = removeSuffix("]]>").trimEnd(']').trim().takeIf { it.isNotEmpty() }

    /** Extract URL value from JSON-style key. */
    fun extractJsonValue(source: String, key: String): String? {
        val patternPrefix = "\"$key\""
        val startIdx = source.indexOf(patternPrefix, 0, false)
        if (startIdx < 0) return null

        // The search starts at the key, so a URL from a later value is returned if this key's
        // value holds none.
        val match = urlPattern.find(source, startIdx) ?: return null
        return match.value.trim().takeIf { it.isNotEmpty() }
    }
}
