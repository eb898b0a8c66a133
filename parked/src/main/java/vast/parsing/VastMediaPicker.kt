/*
 * Chooses one playable media file and, where possible, one companion from a parsed VAST response
 * for a given screen size and orientation. pickVastMediaConfig builds a MediaConfig for each media
 * source of each linear creative in the inline ads, keeps the valid ones and picks one, then picks
 * a companion the same way and attaches it to the chosen config. Both picks sort candidates by
 * area, largest first, and group them by landscape or portrait shape. They take the candidate in
 * the screen's orientation whose width (landscape) or height (portrait) is nearest the screen's,
 * falling back to the largest valid candidate.
 */
package vast.parsing

import j5.Orientation
import j5.VastCompanion
import j5.VastResponse
import kotlin.math.abs
import y5.VastLogger
import y5.VastLogger.LogCategory

class VastMediaPicker(private val orientation: Orientation, private val screenWidth: Int, private val screenHeight: Int) {

    /**
     * Returns null when no candidate could be built or none is valid; a missing or invalid
     * companion still returns the config, just without one.
     */
    fun pickVastMediaConfig(vastResponse: VastResponse): MediaConfig? {
        val vastMediaConfigCandidates = collectMediaCandidates(vastResponse)
        if (vastMediaConfigCandidates.isEmpty()) {
            logDebug("pickVastMediaConfigFromVastResponse - no media config candidates")
            return null
        }

        val config = selectMediaConfig(vastMediaConfigCandidates)
        if (config == null) {
            logDebug("pickVastMediaConfigFromVastResponse - no suitable media config candidate")
            return null
        }
        val companionCandidates = collectCompanionCandidates(vastResponse)
        if (companionCandidates.isNotEmpty()) {
            // The companion is written into the chosen config object, so the returned value
            // carries it.
            pickCompanion(companionCandidates)?.let { config.companion = it }
        }
        return config
    }

    /**
     * Gathers companions from every creative of every ad; ads with no inline content add nothing.
     */
    private fun collectCompanionCandidates(vastResponse: VastResponse): List<VastCompanion> =
        vastResponse.ads.flatMap { vastAd ->
            vastAd.inLine?.creatives?.flatMap { it.companions }.orEmpty()
        }

    private fun collectMediaCandidates(vastResponse: VastResponse): List<MediaConfig> {
        return vastResponse.ads
            .mapNotNull { it.inLine }
            .flatMap { vastAdContent ->
                val vastMediaConfigCandidates = mutableListOf<MediaConfig>()
                // Response-level impressions come first, then this ad's; this one list is shared
                // by every config built for this ad, while errorUrls are copied per config.
                val impressions = ArrayList(vastResponse.impressionUrls)
                impressions.addAll(vastAdContent.impressionUrls)
                vastAdContent.creatives
                    .mapNotNull { it.linear }
                    .forEach { linearMedia ->
                        vastMediaConfigCandidates.addAll(
                            linearMedia.mediaSources.mapNotNull {
                                try {
                                    // A null aspectRatio on the response throws
                                    // NullPointerException, which the catch below does not handle.
                                    MediaConfig(
                                        impressionUrls = impressions,
                                        errorUrls = ArrayList(vastAdContent.errorUrls),
                                        mediaFile = linearMedia.mediaFile,
                                        mediaSource = it,
                                        clickThrough = linearMedia.clickThrough,
                                        clickTrackingUrls = linearMedia.clickTrackingUrls,
                                        trackingEvents = linearMedia.trackingEvents,
                                        extensions = vastAdContent.extensions,
                                        aspectRatio = vastResponse.aspectRatio!!
                                    )
                                } catch (re: NumberFormatException) {
                                    // A NumberFormatException drops only this media source; other
                                    // sources and ads still yield candidates.
                                    logWarning("Config for vast media candidate not created", re)
                                    null
                                }
                            }
                        )
                    }
                vastMediaConfigCandidates
            }
    }

    private fun pickCompanion(vastCompanionCandidates: List<VastCompanion>): VastCompanion? {
        fun isValidCompanion(companion: VastCompanion?): Boolean {
            if (companion == null) {
                logDebug("VastCompanion is null")
                return false
            }
            // A companion needs a static or an HTML resource; a missing click-through only logs a
            // warning.
            val staticEmpty = companion.staticResource.isNullOrEmpty()
            val htmlEmpty = companion.htmlResource.isNullOrEmpty()
            if (staticEmpty && htmlEmpty) {
                logDebug("both static and html resources are empty/null")
                return false
            }
            if (companion.clickThrough.isNullOrEmpty()) {
                logWarning("companion click through is empty/null")
            }
            return true
        }

        // With zero or one candidate there is no size or orientation matching: the single
        // companion is returned if valid, otherwise null.
        if (vastCompanionCandidates.size < 2) {
            return vastCompanionCandidates.firstOrNull().takeIf(::isValidCompanion)
        }

        val validCandidates = vastCompanionCandidates.filter(::isValidCompanion)
        // A square companion, with width equal to height, falls into the PORTRAIT group.
        val groupedByOrientation = validCandidates
            .sortedWith(CompanionAreaComparator())
            .groupBy { companion ->
                if (companion.width > companion.height) Orientation.LANDSCAPE else Orientation.PORTRAIT
            }

        // The fallback takes the first element of the first group. groupBy keeps keys in order of
        // first appearance in the area-sorted list, so this is the largest valid companion of
        // either shape. If nothing is valid the result is null.
        return if (orientation == Orientation.LANDSCAPE) {
            (groupedByOrientation[Orientation.LANDSCAPE]
                ?.closestToTarget({ it.width }, screenWidth)
                ?: groupedByOrientation.values.flatten().firstOrNull())
        } else {
            (groupedByOrientation[Orientation.PORTRAIT]
                ?.closestToTarget({ it.height }, screenHeight)
                ?: groupedByOrientation.values.flatten().firstOrNull())
        }
    }

    private fun selectMediaConfig(vastMediaConfigCandidates: List<MediaConfig>): MediaConfig? {
        fun isValidMediaConfig(config: MediaConfig?): Boolean {
            if (config == null) {
                return false
            }

            // Missing impressions or tracking events only warn; they do not reject the config.
            if (config.impressionUrls.isEmpty()) {
                logWarning("impression urls empty")
            }

            if (config.trackingEvents.isEmpty()) {
                logWarning("tracking event map empty")
            }
            val mediaSource = config.mediaSource
            // Sizes are compared as strings, so only a literal "0" width or height is rejected;
            // "application/javascript" media is excluded too.
            return config.mediaFile != null &&
                    mediaSource != null &&
                    mediaSource.width != "0" &&
                    mediaSource.height != "0" &&
                    mediaSource.mimeType != "application/javascript" &&
                    mediaSource.url != null
        }

        // A single candidate is returned only if valid, whatever its shape or size.
        if (vastMediaConfigCandidates.size < 2) {
            return vastMediaConfigCandidates.firstOrNull()?.takeIf(::isValidMediaConfig)
        }

        val validCandidates = vastMediaConfigCandidates.filter(::isValidMediaConfig)
        val groupedByOrientation = validCandidates
            .sortedWith(MediaAreaComparator())
            .groupBy { config ->
                if (config.width > config.height) Orientation.LANDSCAPE else Orientation.PORTRAIT
            }

        // Same orientation choice and largest-first fallback as pickCompanion.
        return if (orientation == Orientation.LANDSCAPE) {
            (groupedByOrientation[Orientation.LANDSCAPE]
                ?.closestToTarget({ it.width }, screenWidth)
                ?: groupedByOrientation.values.flatten().firstOrNull())
        } else {
            (groupedByOrientation[Orientation.PORTRAIT]
                ?.closestToTarget({ it.height }, screenHeight)
                ?: groupedByOrientation.values.flatten().firstOrNull())
        }
    }

    private fun logDebug(message: String, throwable: Throwable? = null) {
        VastLogger.debug(LogCategory.VAST, "[VastXmlContentParser] $message", throwable)
    }

    private fun logWarning(message: String, throwable: Throwable? = null) {
        VastLogger.warning(LogCategory.VAST, "[VastXmlContentParser] $message", throwable)
    }

    /**
     * Walks the list once and keeps the first element with the smallest distance to targetValue;
     * because the comparison is strict, ties keep the earlier, larger-area element. Example:
     * target 1280 with widths 1920, 1300, 1260 gives distances 640, 20, 20, so 1300 wins. A null
     * or empty list gives null.
     */
    private fun <T> List<T>?.closestToTarget(selector: (T) -> Int, targetValue: Int): T? {
        if (this == null) { return null }
        val iterator = iterator()
        if (!iterator.hasNext()) { return null }
        var closest = iterator.next()
        if (!iterator.hasNext()) { return closest }
        var closestDistance = abs(selector(closest) - targetValue)
        do {
            val element = iterator.next()
            val candidateDistance = abs(selector(element) - targetValue)
            if (closestDistance > candidateDistance) {
                closestDistance = candidateDistance
                closest = element
            }
        } while (iterator.hasNext())

        return closest
    }

    // Orders companions by area, largest first.
    class CompanionAreaComparator : Comparator<VastCompanion> {
        override fun compare(o1: VastCompanion, o2: VastCompanion): Int {
            val area1 = o1.width * o1.height
            val area2 = o2.width * o2.height
            // Arguments are swapped to get descending order: a 320x480 companion (area 153600)
            // sorts before a 300x250 one (area 75000).
            return compareValues(area2, area1)
        }
    }

    // Orders media configs by area, largest first.
    class MediaAreaComparator : Comparator<MediaConfig> {
        override fun compare(o1: MediaConfig, o2: MediaConfig): Int = compareValues(o2.width * o2.height, o1.width * o1.height)
    }
}
