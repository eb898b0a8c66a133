/*
 * Detects engaged clicks on a WebView creative in two ways: collapse and expand events become
 * reports after an interaction window, and clicks on playable profiles are judged by how much
 * screenshots change. The ambient job samples the view before any click and leaves its results in
 * lastDiff and baselineDiff. computeVisualDiff reads both of these when a click arrives and
 * compares them with the post-click change. Every coroutine runs in one main-thread scope that
 * release cancels. The view is attached only by create, and without it the visual entry points
 * return early.
 */
package io.bidmachine.rendering.internal.detector.engagedclick

import android.os.SystemClock
import android.view.View
import android.webkit.WebView
import io.bidmachine.iab.mraid.MraidWebViewController
import io.bidmachine.rendering.internal.Logger2
import io.bidmachine.rendering.model.engagedclick.CreativeProfile
import io.bidmachine.rendering.model.engagedclick.CreativeProfileInfo
import io.bidmachine.rendering.model.engagedclick.EngagedClickAction
import io.bidmachine.rendering.model.engagedclick.EngagedClickParams
import io.bidmachine.rendering.model.engagedclick.EngagedClickReport
import io.bidmachine.rendering.model.engagedclick.VisualConfig
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class EngagedClickDetector(
    private val engagedClickParams: EngagedClickParams,
    private val visualDiffEngine: VisualDiffEngine,
) {

    constructor(engagedClickParams: EngagedClickParams) : this(
        engagedClickParams,
        DefaultVisualDiffEngine(engagedClickParams),
    )

    /**
     * Mutable and read when a report is built, so a change made before a pending job finishes
     * shows up in that report.
     */
    var profileInfo: CreativeProfileInfo = engagedClickParams.creativeProfileInfo

    /**
     * Only ever set to true, so after one visual report every later click on this detector is
     * ignored.
     */
    private var visualReported = false

    /**
     * A zero or negative configured window, such as -1, falls back to 2500 ms.
     */
    private val interactionWindowMs: Long = engagedClickParams.interactionWindowMs
        .takeIf { it > 0L }
        ?: DEFAULT_INTERACTION_WINDOW_MS

    /**
     * Weak, so the detector does not keep the WebView alive; a cleared reference makes the visual
     * entry points return early.
     */
    private var viewRef: WeakReference<WebView>? = null

    private var visualDetectJob: Job? = null

    private var clickJob: Job? = null

    private val pendingJobs = mutableListOf<Job>()

    /**
     * SupervisorJob keeps one failed child from cancelling the others; Main.immediate keeps all
     * state changes on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Never reset, so ambient sampling starts at most once per detector, apart from the single
     * restart.
     */
    private val visualDetectStarted = AtomicBoolean(false)

    private val ambientRestarted = AtomicBoolean(false)

    /**
     * Largest frame-to-frame diff seen in the ambient phase.
     */
    private var lastDiff = 0.0

    /**
     * Diff between two shots taken 50 ms apart, written by a child coroutine that runs alongside
     * the ambient loop.
     */
    private var baselineDiff = 0.0

    fun startVisualDetect() {
        if (engagedClickParams.visualConfig == null) return

        val view = getView() ?: return

        if (!visualDetectStarted.compareAndSet(false, true)) {
            return
        }

        Logger2.log(TAG, "startVisualDetect profile: ${profileInfo.creativeProfile}")
        lastDiff = 0.0
        baselineDiff = 0.0

        // The 300 ms delay gives the creative time to render before the first shot.
        visualDetectJob = launchVisualDetect(view, 300L)
    }

    fun onCollapse() {
        // Stops only post-click analysis; ambient sampling keeps running.
        cancelVisualJob()
        scheduleSemanticReport(EngagedClickAction.COLLAPSE)
    }

    fun onExpand() {
        cancelVisualJob()
        scheduleSemanticReport(EngagedClickAction.EXPAND)
    }

    fun onCreativeClicked() {
        val config = engagedClickParams.visualConfig ?: return
        Logger2.log(TAG, "Creative clicked")

        if (profileInfo.creativeProfile !in PLAYABLE_PROFILES) {
            return
        }

        // The visual path reports at most once.
        if (visualReported) {
            Logger2.log(TAG, "Visual path already reported in this phase, input ignored")
            return
        }

        // A click during a running post-click analysis is dropped, not queued.
        if (clickJob?.isActive == true) {
            return
        }

        val view = getView() ?: return

        // Taken before launch, so durationMs also covers the 100 ms settle delay and all sampling.
        val startMs = SystemClock.elapsedRealtime()
        clickJob = scope.launch() {
            computeVisualDiff(view, config, startMs)
        }
    }

    fun onVisualDetectStart() {
        if (profileInfo.creativeProfile !in PLAYABLE_PROFILES) {
            return
        }
        Logger2.log(TAG,  "visualDetect start() PROFILE IS: ${profileInfo.creativeProfile}")
        startVisualDetect()
    }

    private fun cancelVisualJob() {
        clickJob?.cancel()
        clickJob = null
    }

    private fun cancelPendingJobs() {
        pendingJobs.forEach { it.cancel() }
        pendingJobs.clear()
    }

    /**
     * Runs from inside the ambient job it cancels; the caller returns right after. The stats are
     * cleared because samples taken while loading would inflate the reference.
     */
    private fun restartVisual() {
        val view = getView() ?: return
        visualDetectJob?.cancel()
        visualDetectJob = null

        lastDiff = 0.0
        baselineDiff = 0.0

        visualDetectJob = launchVisualDetect(view, 50L)
    }

    // Samples the view before any click to learn how much it changes by itself.
    private fun launchVisualDetect(view: View, delayMs: Long) = scope.launch {

        delay(delayMs.toDuration(DurationUnit.MILLISECONDS))

        val baseShot = visualDiffEngine.capture(view) ?: return@launch
        Logger2.log(TAG, "ambient phase base Shot")
        // A child of the ambient job, so cancelling that job also stops this capture.
        launch(){
            delay(50L.toDuration(DurationUnit.MILLISECONDS))
            visualDiffEngine.capture(view)?.let { second ->
                baselineDiff = visualDiffEngine.diff(baseShot, second)
            }
        }

        var current = baseShot

        // Six cycles of 250 ms, about 1.5 s; a failed capture skips its cycle but keeps the
        // previous frame as the comparison base.
        repeat(MAX_AMBIENT_CYCLES) {
            delay(AMBIENT_INTERVAL_MS.toDuration(DurationUnit.MILLISECONDS))
            val next = visualDiffEngine.capture(view) ?: return@repeat
            val diff = visualDiffEngine.diff(current, next)
            Logger2.log(TAG, "ambient phase computed diff=$diff")
            // A near-total change means the creative was still loading; start over once.
            if (diff >= AD_LOAD_DIFF_THRESHOLD) {
                if (ambientRestarted.compareAndSet(false, true)) {
                    Logger2.log(TAG, "ambient phase RESTARTED")
                    restartVisual()
                    return@launch
                }
            }

            // Keeps the running maximum, so one busy moment sets the reference for later clicks.
            if (diff > lastDiff) {
                lastDiff = diff
            }

            current = next
        }
    }

    /**
     * Snapshots the ambient stats at click time. Example: with multiplier 3 and lastDiff 0.4, the
     * product is 1.2, which is above 1, so alreadyExceeded is true and the quick 50 ms baseline
     * becomes the reference.
     */
    private suspend fun computeVisualDiff(
        view: View,
        config: VisualConfig,
        startMs: Long,
    ) {
        val localMax = lastDiff
        val referenceDiff = baselineDiff
        val alreadyExceeded = localMax * config.baselineMultiplier > 1

        delay(100L.toDuration(DurationUnit.MILLISECONDS))
        // If any capture fails, the method returns with no report.
        val base = visualDiffEngine.capture(view) ?: return
        val computed: Double
        val reference: Double
        if(alreadyExceeded){
            // Ambient change is too large to compare against; use the quick baseline instead.
            delay(50L.toDuration(DurationUnit.MILLISECONDS))
            val second = visualDiffEngine.capture(view) ?: return
            computed = visualDiffEngine.diff(base, second)
            reference = referenceDiff
        } else {

            var lastFrame = base
            var maxComputed = 0.0

            // Three cycles of 250 ms; the largest single-step diff wins, not the total change.
            repeat(MAX_POST_CYCLES) {

                delay(POST_INTERVAL_MS.toDuration(DurationUnit.MILLISECONDS))

                val next = visualDiffEngine.capture(view) ?: return@repeat
                val diff = visualDiffEngine.diff(lastFrame, next)
                Logger2.log(TAG, "postClick phase computed diff=$diff")

                if (diff > maxComputed) {
                    maxComputed = diff
                }

                lastFrame = next
            }

            computed = maxComputed
            reference = localMax
        }

        Logger2.log(TAG, "postClick Phase finished. diff=$computed")

        // Both tests must pass. Example: with threshold 0.1, multiplier 2 and reference 0.05, a
        // computed value of 0.12 is engaged and 0.09 is not.
        val isEngaged = computed >= config.diffThreshold &&
            computed >= config.baselineMultiplier * reference

        if (isEngaged) {
            Logger2.log(TAG, "EngagedClick reported")
            visualReported = true
            reportEngagedClick(
                EngagedClickReport(
                    action = EngagedClickAction.VISUAL_DIFF,
                    creativeProfile = profileInfo.creativeProfile,
                    profileSource = profileInfo.profileSource,
                    diffScore = computed,
                    baselineDiff = reference,
                    durationMs = SystemClock.elapsedRealtime() - startMs,
                )
            )
        }
    }

    /**
     * A cancelled scope cancels every later launch at once, so the detector cannot be used again
     * after this call.
     */
    fun release() {
        scope.cancel()
        visualDetectJob = null
        clickJob = null
        pendingJobs.clear()
        viewRef?.clear()
        viewRef = null
    }

    /**
     * Each call adds its own job, so two calls within the window give two reports. Only completed
     * jobs are pruned here.
     */
    fun scheduleSemanticReport(engagedClickAction: EngagedClickAction) {
        Logger2.log(TAG, "scheduleSemanticReport: ${engagedClickAction.value}")
        val start = SystemClock.elapsedRealtime()

        pendingJobs.removeAll(Job::isCompleted)

        pendingJobs += scope.launch {
            delay(interactionWindowMs.toDuration(DurationUnit.MILLISECONDS))
            reportEngagedClick(
                EngagedClickReport(
                    action = engagedClickAction,
                    creativeProfile = profileInfo.creativeProfile,
                    profileSource = profileInfo.profileSource,
                    diffScore = null,
                    baselineDiff = null,
                    durationMs = SystemClock.elapsedRealtime() - start,
                )
            )
            Logger2.log(TAG, "endInteractionWindow: ${engagedClickAction.value}")
        }
    }

    /**
     * Drops the pending semantic reports and any click analysis; ambient sampling continues.
     */
    fun onExternalNavigation(url: String) {
        Logger2.log(TAG, "External navigation detected: $url")
        cancelVisualJob()
        cancelPendingJobs()
    }

    private fun reportEngagedClick(report: EngagedClickReport) {
        Logger2.log(TAG, "reportEngagedClick: $report")
        // Without a tracking object the report is only logged.
        engagedClickParams.engagedClickTrackingObject?.reportEngagedClick(report)
    }

    private fun getView(): WebView? = viewRef?.get()

    companion object Factory {
        private const val TAG = "EngagedClick"
        private const val AMBIENT_INTERVAL_MS = 250L
        private const val POST_INTERVAL_MS = 250L
        private const val MAX_AMBIENT_CYCLES = 6
        private const val MAX_POST_CYCLES = 3
        private const val DEFAULT_INTERACTION_WINDOW_MS = 2500L
        private const val AD_LOAD_DIFF_THRESHOLD = 0.90

        // Only these profiles take part in visual detection; semantic reports ignore the profile.
        private val PLAYABLE_PROFILES = listOf(
            CreativeProfile.PLAYABLE,
            CreativeProfile.LIKELY_PLAYABLE,
            CreativeProfile.INTERACTIVE_HTML,
        )

        // The only path that sets viewRef; a detector built with a constructor alone has no view.
        fun create(
            engagedClickParams: EngagedClickParams,
            mraidWebViewController: MraidWebViewController,
        ): EngagedClickDetector =
            EngagedClickDetector(engagedClickParams).apply {
                viewRef = WeakReference(mraidWebViewController.mraidWebView)
            }
    }
}
