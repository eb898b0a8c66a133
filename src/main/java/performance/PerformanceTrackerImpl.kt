/*
 * Tracks named timing spans and reports their durations as analytics events. startSpan stores a
 * start time keyed by the span name. endSpan clears that entry and pushes the given duration into
 * an unbounded channel. A single coroutine, started in init, drains the channel in order, builds a
 * device report for each item and logs it. A span must be ended before it can be started again.
 */
package performance

import app.analytics.AnalyticsLogger
import app.device.AdvertisingInfoProvider
import com.elvelin.felis.core.info.AppBuildType
import com.elvelin.felis.core.performance.PerformanceReport
import consent.ConsentStore
import felis.support.RealtimeClock
import json.JsonSerializer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

internal class PerformanceTrackerImpl(
    private val analytics: AnalyticsLogger,
    private val config: ConsentStore,
    private val environmentInfo: AdvertisingInfoProvider,
    private val jsonParser: JsonSerializer,
    private val defaultScope: CoroutineScope
) : PerformanceTracker {

    private val idCounter = AtomicInteger(0)
    private val activeTrackings = ConcurrentHashMap<String, Long>()
    /**
     * With unlimited capacity, trySend never runs out of room, so endSpan never suspends and
     * queues every duration while the channel stays open.
     */
    private val spanFlow = Channel<Pair<String, Long>>(Channel.UNLIMITED)

    init {
        defaultScope.launch {
            // Reports are sent one at a time, in the order endSpan queued them.
            spanFlow.receiveAsFlow().collect { (span, duration) ->
                sendReport(span, duration)
            }
        }
    }

    private suspend fun sendReport(span: String, duration: Long) {
        // Only an explicit absence of the "performance" group disables reporting
        val performanceAnalyticsEnabled = config.loadStatus()?.activeGroups?.contains("performance")
        // For example, when no status is stored the value is null, which passes this check.
        if (performanceAnalyticsEnabled == false) return

        val deviceInfo = environmentInfo.deviceInfo
        val adsEnabled = environmentInfo.isAdTrackingLimited()

        val performanceReport = PerformanceReport(
            loadTimeMs = duration.toFloat(),
            isFirstLaunch = adsEnabled,
            osVersion = environmentInfo.deviceInfo.osDescription,
            buildNumber = environmentInfo.sessionId,
            buildType = environmentInfo.buildType.buildTypeName(),
            deviceModel = "${deviceInfo.manufacturer} ${deviceInfo.model}"
        )

        // The report is embedded as a JSON string in the event's data field.
        analytics.logEvent(
            PerformanceEvent(
                span = span,
                performanceReport = jsonParser.toJson(PerformanceReport::class.java, performanceReport)
            )
        )
    }

    private fun startTracking(uniqueKey: String, span: String) {
        // The start time is stored first; a previous entry for the key means tracking was already running
        if (activeTrackings.put(uniqueKey, RealtimeClock.getElapsedRealtime()) != null) {
            // error throws IllegalStateException, but by this point the new start time has already
            // replaced the old one.
            error("Tracking for '$span' is already running (uniqueKey: '$uniqueKey')")
        }
    }

    private fun AppBuildType.buildTypeName(): String = when (this) {
        AppBuildType.DEBUG -> "Development"
        AppBuildType.PROD -> "Production"
        AppBuildType.RELEASE -> "Release"
        AppBuildType.UNKNOWN -> "Unknown"
    }

    /**
     * Ends tracking for the span and queues the duration. The report is built and logged later on
     * defaultScope, so the caller never waits on analytics.
     */
    override fun endSpan(span: String, durationMs: Long) {
        // Removing an unknown span does nothing, so endSpan is accepted even without a matching
        // startSpan.
        activeTrackings.remove(span)
        spanFlow.trySend(span to durationMs)
    }

    override fun startSpan(span: String) {
        val uniqueKey = span
        startTracking(uniqueKey = uniqueKey, span = span)
    }
}
