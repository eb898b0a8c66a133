/*
 * Wraps one progress report as a UI task. When run, it forwards the captured position, duration
 * and fraction to the publisher config's updateProgress.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.PublisherAdConfig
import io.bidmachine.rendering.internal.UiTask
import kotlinx.coroutines.CoroutineScope

class ProgressUpdateRunnable(
    private val config: PublisherAdConfig,
    private val scope: CoroutineScope,
    private val position: Long,
    private val duration: Long,
    private val fraction: Float,
) : UiTask {

    override fun onRun() {
        config.updateProgress(
            position,
            duration,
            fraction
        )
    }
}
