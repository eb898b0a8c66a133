/*
 * Polls an ExoPlayer every 100 ms on the main dispatcher to report the remaining time and fire
 * quartile events. startTracking cancels any earlier job and launches the loop, and stopTracking
 * cancels it. pendingQuartiles shrinks as quartiles are reached and is never refilled, so a
 * restart does not repeat events.
 */
package app.quartile

import androidx.media3.exoplayer.ExoPlayer
import app.event.VideoEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.milliseconds

class QuartileTracker(
    private val exoPlayer: ExoPlayer,
    private val scope: CoroutineScope,
    private val onQuartileReached: (VideoEvent) -> Unit,
    private val onProgressUpdate: ((Int) -> Unit)?
) {

    private var trackingJob: Job? = null
    /**
     * The ascending order makes firstOrNull return the lowest unreached quartile.
     */
    private val pendingQuartiles = Quartile.entries.sortedBy { it.percentage }.toMutableList()

    fun startTracking() {
        trackingJob?.cancel()
        trackingJob = scope.launch(Dispatchers.Main) { trackQuartiles() }
    }

    fun stopTracking() {
        trackingJob?.cancel()
    }

    private suspend fun trackQuartiles() {

        while (trackingJob != null && trackingJob!!.isActive) {
            val totalDuration = exoPlayer.duration
            val currentPosition = exoPlayer.currentPosition
            val remainingTime = totalDuration - currentPosition
            onProgressUpdate?.invoke(remainingTime.milliseconds.inWholeMilliseconds.toInt())
            // For example, position 30000 of duration 60000 gives 50.
            val positionPercentage = (currentPosition * 100 / totalDuration).toInt()
            // Only one quartile is removed per tick, so a seek to 80% fires the first, midpoint
            // and third events on three ticks 100 ms apart.
            val quartile = pendingQuartiles.firstOrNull() { positionPercentage >= it.percentage }

            if (quartile != null) {
                quartile.event?.let { onQuartileReached(it) }
                // FOURTH_QUARTILE has no event and is simply dropped at 100%.
                pendingQuartiles.remove(quartile)
            }
            delay(100.milliseconds)
        }
    }
}
