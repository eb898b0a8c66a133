/*
 * Pairs playback percentages with the video event each fires; 100% fires none.
 */
package app.quartile

import app.event.VideoEvent

enum class Quartile(val percentage: Int, val event: VideoEvent?) {
    FIRST_QUARTILE(25, VideoEvent.VIDEO_FIRST_QUARTILE),
    SECOND_QUARTILE(50, VideoEvent.VIDEO_MIDPOINT),
    THIRD_QUARTILE(75, VideoEvent.VIDEO_THIRD_QUARTILE),
    FOURTH_QUARTILE(100, null)
}
