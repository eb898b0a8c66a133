/*
 * Turns player and end-card callbacks into VAST tracking requests, taking the URLs from
 * mediaConfig. Video events look them up in trackingEventMap and end-card events in the
 * companion's trackingMapList. Clicks, errors and impressions use their own lists. Every callback
 * writes its name through logError, which logs at debug level under the VAST tag. It then hands
 * the URLs to fireUrls, which requests each one through Http.fetchUrl.
 */
package ads.vast3

import ads.vast.config.VastMediaConfig
import ads.vast.log.Logger2
import ads.vast.net.Http
import ads.vast2.TrackingEvent

class VastEventTracker(
    private val mediaConfig: VastMediaConfig
) {

    fun onEndCardClicked() {
        logError("onEndCardClicked")
        fireUrls(mediaConfig.companion?.clickTrackingList)
    }
    fun onEndCardClosed() {
        logError("onEndCardClosed")
        fireEndCardEvents(TrackingEvent.CLOSE)
    }
    fun onEndCardShown() {
        logError("onEndCardShown")
        fireEndCardEvents(TrackingEvent.START)
        fireEndCardEvents(TrackingEvent.CREATIVE_VIEW)
    }

    fun onVideoClicked() {
        logError("onVideoClicked")
        fireUrls(mediaConfig.mediaClickTracking)
    }
    fun onVideoClosed() {
        logError("onVideoClosed")
        fireVideoEvents(TrackingEvent.CLOSE)
    }
    fun onVideoCompleted() {
        logError("onVideoCompleted")
        fireVideoEvents(TrackingEvent.COMPLETE)
    }
    fun onVideoError() {
        logError("onVideoError")
        fireUrls(mediaConfig.errorUrls)
    }
    fun onVideoFirstQuartile() {
        logError("onVideoFirstQuartile")
        fireVideoEvents(TrackingEvent.FIRST_QUARTILE)
    }
    fun onVideoMidpoint() {
        logError("onVideoMidpoint")
        fireVideoEvents(TrackingEvent.MIDPOINT)
    }
    fun onVideoMuted() {
        logError("onVideoMuted")
        fireVideoEvents(TrackingEvent.MUTE)
    }
    fun onVideoPaused() {
        logError("onVideoPaused")
        fireVideoEvents(TrackingEvent.PAUSE)
    }
    fun onVideoResumed() {
        logError("onVideoResumed")
        fireVideoEvents(TrackingEvent.RESUME)
    }
    /**
     * Impression URLs fire before the FULLSCREEN tracking URLs.
     */
    fun onVideoShown() {
        logError("onVideoShown")
        fireUrls(mediaConfig.impressionUrls)
        fireVideoEvents(TrackingEvent.FULLSCREEN)
    }
    fun onVideoSkipped() {
        logError("onVideoSkipped")
        fireVideoEvents(TrackingEvent.SKIP)
    }
    fun onVideoStarted() {
        logError("onVideoStarted")
        fireVideoEvents(TrackingEvent.CREATIVE_VIEW)
        fireVideoEvents(TrackingEvent.START)
    }
    fun onVideoThirdQuartile() {
        logError("onVideoThirdQuartile")
        fireVideoEvents(TrackingEvent.THIRD_QUARTILE)
    }
    fun onVideoUnmuted() {
        logError("onVideoUnmuted")
        fireVideoEvents(TrackingEvent.UNMUTE)
    }

    private fun fireEndCardEvents(event: TrackingEvent) {
        fireUrls(endCardUrls(event))
    }

    private fun fireVideoEvents(event: TrackingEvent) {
        fireUrls(videoUrls(event))
    }

    /**
     * A null or empty list is only logged. Otherwise the URLs are requested in list order, and an
     * exception from one is logged before the loop moves on, so one failing tracker does not stop
     * the rest.
     */
    private fun fireUrls(urls: List<String>?) {
        if (urls.isNullOrEmpty()) {
            logError("No trackers (null/empty)")
            return
        }
        urls.forEach { url: String ->
            try {
                logError("Firing tracker $url")
                Http.fetchUrl(url, null)
            } catch (ex: Exception) {
                logError("Error firing url = $url", ex)
            }
        }
    }

    private fun endCardUrls(event: TrackingEvent): List<String> {
        // A missing companion, map or event entry all yield an empty list, which fireUrls reports
        // as having no trackers.
        return mediaConfig.companion?.trackingMapList?.get(event) ?: emptyList()
    }

    private fun videoUrls(event: TrackingEvent): List<String> {
        return mediaConfig.trackingEventMap.get(event) ?: emptyList()
    }

    /**
     * Every message gets the [VastEventTracker] prefix, and the optional throwable is passed on to
     * Logger2.debug.
     */
    private fun logError(message: String, ex: Throwable? = null) {
        Logger2.debug(Logger2.LogTag.VAST, "[VastEventTracker] $message", ex)
    }
}
