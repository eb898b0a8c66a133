/*
 * Holds what is needed to play and track one linear media file: its error, impression, click and
 * tracking URLs, extension nodes and VAST version, plus the pixel size parsed from the file and a
 * companion attached later.
 */
package ads.vast.config

import ads.vast2.MediaFile
import ads.vast2.VastCompanion
import ads.vast2.VastIcon
import ads.vast2.TrackingEvent
import org.w3c.dom.Node
import util.StringUtils

data class VastMediaConfig(
  val errorUrls: List<String>,
  val impressionUrls: List<String>,
  private val icon: VastIcon?,
  val mediaFile: MediaFile?,
  val mediaClickThrough: String?,
  val mediaClickTracking: List<String>,
  val trackingEventMap: Map<TrackingEvent, List<String>>,
  val inlineExtensionsList: List<Node>,
  val version: Double,
) {
  /**
   * A missing file or width, or a null result from parseIntOrNull, gives 0.
   */
  val mediaWidth: Int = mediaFile?.getWidth()?.let(StringUtils::parseIntOrNull) ?: 0
  val mediaHeight: Int = mediaFile?.getHeight()?.let(StringUtils::parseIntOrNull) ?: 0
  /**
   * Stays null unless pickVastMediaConfig finds a valid companion.
   */
  var companion: VastCompanion? = null
}
