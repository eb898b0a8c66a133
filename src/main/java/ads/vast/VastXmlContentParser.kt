/*
 * Parses VAST XML into a VastResponse on the IO dispatcher, following wrapper ads over HTTP until
 * an inline ad turns up. parse switches dispatcher and calls parseData, which builds a DOM via
 * parseDocument, wraps the first VAST element and recurses on each wrapper's fetched body at a
 * growing depth. Outcomes come back as Success or Failure values.
 */
package ads.vast

import ads.vast.log.Logger2
import ads.vast.log.Logger2.LogTag
import ads.vast.net.Http
import ads.vast2.VastResponse
import ads.vast2.VastWrapper
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.w3c.dom.Document

object VastXmlContentParser {

  sealed interface VastParseResult {
    data class Success(val vastResponse: VastResponse) : VastParseResult
    data class Failure(val message: String) : VastParseResult
  }

  /**
   * Returns null instead of throwing on any parse failure, after logging it.
   */
  private fun parseDocument(inputStream: InputStream): Document? {
    logDebug("createDoc")
    return try {
      val factory = DocumentBuilderFactory.newInstance()
      // Keep external entities from being resolved where the parser supports it
      runCatching { factory.setFeature("http://xml.org/sax/features/external-general-entities", false) }
      runCatching { factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
      val db = factory.newDocumentBuilder()
      val document = db.parse(inputStream)
      document.documentElement.normalize()
      logDebug("createDoc - created successfully")
      document
    } catch (e: Exception) {
      logError(e.message.orEmpty(), e)
      null
    }
  }

  private fun VastResponse.collectWrappers(): List<VastWrapper> = ads.mapNotNull { it.getWrapper() }

  private fun VastResponse.hasInlineAd(): Boolean = ads.any { it.getInLine() != null }

  private fun logDebug(message: String, throwable: Throwable? = null) {
    Logger2.debug(LogTag.VAST, "[VastXmlContentParser] $message", throwable)
  }

  private fun logError(message: String, throwable: Throwable?) {
    Logger2.error(LogTag.VAST, "[VastXmlContentParser] $message", throwable)
  }

  private suspend fun parseData(
    vastXmlContent: String,
    wrapperDepth: Int
  ): VastParseResult {
    // Grows with every wrapper followed from this level
    var currentDepth = wrapperDepth
    // Depth 0 is the caller's own XML; any depth above 5 fails before parsing.
    if (wrapperDepth > 5) {
      return VastParseResult.Failure("Vast wrapper max levels")
    }

    val stream: InputStream = ByteArrayInputStream(vastXmlContent.toByteArray(Charset.defaultCharset()))
    val document = parseDocument(stream)
    // A null document counts as zero VAST tags and fails here, which is what lets the later
    // non-null assertion hold.
    if (document?.getElementsByTagName("VAST")?.length ?: 0 <= 0) {
      return VastParseResult.Failure("Vast content missing VAST tag")
    }

    val rootElement = document!!.getElementsByTagName("VAST").item(0)

    val vastResponse = VastResponse(rootElement)
    // An inline ad wins at once; wrappers in the same response are then not followed.
    if (vastResponse.hasInlineAd()) {
      return VastParseResult.Success(vastResponse)
    }

    val wrappers = vastResponse.collectWrappers()
    if (wrappers.isEmpty()) {
      return VastParseResult.Failure("No ad present")
    }

    for (wrapper in wrappers) {
      // A wrapper without a tag URI, or whose response has no body, is skipped for the next one.
      val vastUrl = wrapper.adTagUri ?: continue
      val httpResult = try {
        Http.makeGetRequest(vastUrl, null)
      } catch (e: IOException) {
        logDebug("Wrapper http error", e)
        // An IOException ends the whole parse, so remaining wrappers are not tried.
        return VastParseResult.Failure("Wrapper http error")
      }

      val body = httpResult.body ?: continue
      // Pre-increment means sibling wrappers take rising depths: from level 0, the first goes down
      // at 1, the second at 2.
      val result = parseData(body, ++currentDepth)
      if (result is VastParseResult.Success) {
        val wrapperResponse = result.vastResponse
        // The deeper response is returned, with the outer wrapper response merged into it.
        wrapperResponse.merge(vastResponse)
        return VastParseResult.Success(wrapperResponse)
      }
    }

    return VastParseResult.Failure("No ad present")
  }

  suspend fun parse(vastXmlContent: String): VastParseResult {
    return withContext(Dispatchers.IO) { parseData(vastXmlContent, wrapperDepth = 0) }
  }
}
