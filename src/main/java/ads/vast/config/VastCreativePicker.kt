/*
 * Chooses, from a parsed VAST response, one linear media file and at most one companion that best
 * fit the screen. pickVastMediaConfig builds one VastMediaConfig per media file of every inline
 * linear creative, picks one, then pools companions from every ad and attaches the one picked.
 * Both pickers run the same steps: keep valid candidates, sort by area descending, split into
 * landscape and portrait, take the one closest to the screen along the matching axis, else the
 * first remaining candidate.
 */
package ads.vast.config

import ads.vast.log.Logger2
import ads.vast2.InLineAd
import ads.vast2.MediaFile
import ads.vast2.Orientation
import ads.vast2.Orientation.LANDSCAPE
import ads.vast2.Orientation.PORTRAIT
import ads.vast2.VastAd
import ads.vast2.VastCompanion
import ads.vast2.VastCreative
import ads.vast2.VastLinear
import ads.vast2.VastResponse
import kotlin.math.absoluteValue

/**
 * Orientation and screen size are fixed at construction and are the targets every pick is measured
 * against.
 */
class VastCreativePicker(
  private val orientation: Orientation,
  private val screenWidth: Int,
  private val screenHeight: Int,
) {
  /**
   * Ads without an inLine are skipped. Companions from all ads are pooled.
   */
  private fun collectCompanions(vastResponse: VastResponse): List<VastCompanion> {
    // Companions are pooled across ads, so the chosen companion need not come from the same ad as
    // the chosen media file.
    return vastResponse.ads.flatMap { vastAd: VastAd ->
      vastAd.getInLine()?.getCreatives()?.flatMap { creative ->
        creative.companionsList
      }.orEmpty()
    }
  }

  /**
   * Error URLs are the response extensions followed by that ad's own errors, and every config from
   * one ad shares them.
   */
  private fun collectMediaConfigs(vastResponse: VastResponse): List<VastMediaConfig> {
    val inlineAds: List<InLineAd> = vastResponse.ads.mapNotNull { ad -> ad.getInLine() }
    val mediaConfigs = inlineAds.flatMap { ad: InLineAd ->
      val errorUrls = vastResponse.extensions + ad.getErrors()
      val linears = ad.getCreatives().mapNotNull(VastCreative::getLinear)
      linears.flatMap { linear: VastLinear ->
        linear.mediaFiles.mapNotNull { file: MediaFile ->
          try {
            // A NumberFormatException here drops only this media file; the other files still
            // become candidates.
            VastMediaConfig(
              errorUrls = errorUrls,
              impressionUrls = ArrayList(ad.getImpressions()),
              icon = linear.icon,
              mediaFile = file,
              mediaClickThrough = linear.clickThrough,
              mediaClickTracking = linear.clickTrackings,
              trackingEventMap = linear.trackingMap,
              inlineExtensionsList = ad.getUnhandledNodes(),
              version = vastResponse.getVersion()!!
            )
          } catch (e: NumberFormatException) {
            logError("Config for vast media candidate not created", e)
            null
          }
        }
      }
    }

    return mediaConfigs
  }

  /**
   * Returns the item whose selected value is nearest the target, or null for a null or empty list;
   * minByOrNull keeps the first of equal distances. Example: widths 1280 and 800 against 1080 give
   * distances 200 and 280, so 1280 wins.
   */
  private fun <T> findClosest(
    items: List<T>?,
    selector: T.() -> Int,
    targetValue: Int,
  ): T? {
    return items
      ?.minByOrNull { item: T ->
        (item.selector() - targetValue).absoluteValue
      }
  }

  /**
   * An empty impression list or tracking map is only logged; rejection needs a missing
   * click-through or file, a width or height of "0", a JavaScript type, or a null URL.
   */
  private fun isValidMediaConfig(mediaConfig: VastMediaConfig?): Boolean {
    if (mediaConfig == null) {
      return false
    }

    if (mediaConfig.impressionUrls.isEmpty()) {
      logError("impression urls empty", null)
    }

    if (mediaConfig.trackingEventMap.isEmpty()) {
      logError("tracking event map empty", null)
    }

    val mediaFile = mediaConfig.mediaFile

    return mediaConfig.mediaClickThrough != null &&
        mediaFile != null &&
        mediaFile.getHeight() != "0" &&
        mediaFile.getWidth() != "0" &&
        mediaFile.type != "application/javascript" &&
        mediaFile.url != null
  }

  /**
   * Valid when at least one of the HTML or static resources is non-empty; a missing click-through
   * is only logged.
   */
  private fun isValidCompanion(vastCompanion: VastCompanion?): Boolean {
    if (vastCompanion == null) {
      logDebug("VastCompanion is null", null)
      return false
    }
    if (vastCompanion.getHtmlResource().isNullOrEmpty() && vastCompanion.getStaticResource().isNullOrEmpty()) {
      logDebug("both static and html resources are empty/null", null)
      return false
    }
    if (vastCompanion.getCompanionClickThrough().isNullOrEmpty()) {
      logError("companion click through is empty/null", null)
      // Not critical for us, we can live without it
    }
    return true
  }

  private fun logDebug(s: String, e: Throwable?) {
    Logger2.debug(Logger2.LogTag.VAST, "[VastCreativePicker] $s", e)
  }

  private fun logError(s: String, e: Throwable?) {
    Logger2.warn(Logger2.LogTag.VAST, "[VastCreativePicker] $s", e)
  }

  private fun pickCompanion(vastCompanionCandidates: List<VastCompanion>): VastCompanion? {
    val candidateCount = vastCompanionCandidates.size
    // With zero or one candidate no ranking is needed; a lone candidate is returned only if it
    // passes validation.
    if (candidateCount < 2) {
      val candidate = vastCompanionCandidates.firstOrNull()
      return candidate.takeIf(::isValidCompanion)
    }
    // Sorting by area first makes equal distances in findClosest, and the fallback below, favour
    // the larger companion.
    val candidatesByArea = vastCompanionCandidates
      .filter { candidate ->
        isValidCompanion(candidate)
      }
      .sortedByDescending { candidate -> candidate.getWidth() * candidate.getHeight() }

    // Only width strictly greater than height counts as landscape, so a square 250x250 companion
    // is portrait while 300x250 is landscape.
    val candidatesByOrientation: Map<Orientation, MutableList<VastCompanion>> = candidatesByArea
      .groupByTo(mutableMapOf()) { vastCompanion: VastCompanion ->
        if (vastCompanion.getWidth() > vastCompanion.getHeight()) LANDSCAPE else PORTRAIT
      }

    if (orientation == LANDSCAPE) {
      val landscapeCompanion: VastCompanion? =
        findClosest(candidatesByOrientation[LANDSCAPE],
          VastCompanion::getWidth,
          screenWidth
        )

      if (landscapeCompanion == null) {
        // The map keeps insertion order, so this yields the largest valid candidate overall, which
        // here must be portrait.
        return candidatesByOrientation.values.flatten().firstOrNull()
      }
      return landscapeCompanion
    } else {
      // For any orientation other than LANDSCAPE the height is matched against the screen height.
      val portraitCompanion: VastCompanion? =
        findClosest(candidatesByOrientation[PORTRAIT],
          VastCompanion::getHeight,
          screenHeight
        )
      return portraitCompanion
        ?: candidatesByOrientation
          .values.flatten().firstOrNull()
    }
  }

  private fun pickMediaConfig(vastMediaConfigCandidates: List<VastMediaConfig>): VastMediaConfig? {
    val candidateCount = vastMediaConfigCandidates.size
    if (candidateCount < 2) {
      val candidate = vastMediaConfigCandidates.firstOrNull()
      return candidate.takeIf(::isValidMediaConfig)
    }
    // mediaWidth and mediaHeight are 0 when unparseable, so such files sort last and, since 0 > 0
    // is false, group as portrait.
    val candidatesByArea = vastMediaConfigCandidates
      .filter { candidate: VastMediaConfig? -> isValidMediaConfig(candidate) }
      .sortedByDescending { candidate -> candidate.mediaWidth * candidate.mediaHeight }

    val candidatesByOrientation = candidatesByArea
      .groupByTo(mutableMapOf()) { mediaConfig ->
        if (mediaConfig.mediaWidth > mediaConfig.mediaHeight) LANDSCAPE else PORTRAIT
      }

    if (orientation == LANDSCAPE) {
      val landscapeMediaConfig = findClosest(candidatesByOrientation[LANDSCAPE],
        VastMediaConfig::mediaWidth, screenWidth
      )

      if (landscapeMediaConfig == null) {
        // No landscape file exists here, so this returns the largest valid portrait file, or null
        // when validation left nothing.
        return candidatesByOrientation.values.flatten().firstOrNull()
      }
      return landscapeMediaConfig
    } else {
      val portraitMediaConfig = findClosest(candidatesByOrientation[PORTRAIT],
        VastMediaConfig::mediaHeight, screenHeight
      )
      return portraitMediaConfig
        ?: candidatesByOrientation
          .values.flatten().firstOrNull()
    }
  }

  /**
   * Returns null when no media file yields a config or none passes validation; otherwise the
   * chosen config is returned with its companion field set only when a valid companion is found.
   */
  fun pickVastMediaConfig(vastResponse: VastResponse): VastMediaConfig? {
    val mediaConfigs: List<VastMediaConfig> = collectMediaConfigs(vastResponse)

    if (mediaConfigs.isEmpty()) {
      logDebug("pickVastMediaConfigFromVastResponse - no media config candidates", null)
      return null
    }
    val mediaConfig: VastMediaConfig? = pickMediaConfig(mediaConfigs)
    if (mediaConfig == null) {
      logDebug("pickVastMediaConfigFromVastResponse - no suitable media config candidate", null)
      return null
    }
    val companions = collectCompanions(vastResponse)
    if (companions.isNotEmpty()) {
      val companion = pickCompanion(companions)
      if (companion != null) {
        mediaConfig.companion = companion
      }
    }
    return mediaConfig
  }
}
