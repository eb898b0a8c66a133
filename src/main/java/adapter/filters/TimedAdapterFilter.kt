/*
 * Wraps another filter and delegates its result, reason and type. While timing is active, it also
 * records each call's duration into a count and a running average per filter type name. This state
 * is shared by all instances. Timing stays active while no report has been sent and the current
 * adapter timeout exceeds the one captured when the class loaded by at most 30 seconds. Once that
 * stops holding, the first call to reach the fallback branch reports every filter's stats to the
 * performance tracker, and later calls simply delegate.
 */
package adapter.filters

import adapter.filter.AdapterFilterContext
import performance.PerformanceTracker
import timing.AdapterTimeouts
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.roundToLong
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.TimeSource

internal class TimedAdapterFilter(
    private val adapter: AdapterFilter,
    private val performanceTracker: PerformanceTracker
) : AdapterFilter {
    // Execution times are measured during the first 30 seconds; after that the collected stats are reported once
    override fun shouldFilter(context: AdapterFilterContext): Boolean =
        AdapterTimeouts.timeoutMs.milliseconds
            .takeUnless { reportingFlag.get() || (it - configTimeout) > filterTimeout }
            ?.let {
                // A monotonic mark keeps the measurement unaffected by wall-clock changes.
                val mark = TimeSource.Monotonic.markNow()
                val result = adapter.shouldFilter(context)
                val execTime = mark.elapsedNow()
                recordFilterTime(adapter.filter.name, execTime)
                result
            }
            ?: run {
                reportFilterStats(performanceTracker)
                adapter.shouldFilter(context)
            }

    override val reason: String?
        get() = adapter.reason
    override val filter = adapter.filter

    private fun recordFilterTime(filterName: String, execTime: Duration) {
        // Stats are keyed by filter type name, so wrappers around the same filter type share one
        // count and average.
        val (count, average) = filterStats.getOrPut(filterName) {
            Pair(AtomicInteger(0),  AtomicLong(0))
        }

        // Locking on the average keeps the count increment and the average update together when
        // calls run concurrently.
        synchronized(average) {
            val executions = count.incrementAndGet()
            val currentAvg = average.get()
            // This computes an incremental mean rounded to whole milliseconds. For example, an
            // average of 10 after 3 runs plus a 14 ms run gives 10 + (14 - 10) / 4 = 11.
            average.set(
                (currentAvg + (execTime.toDouble(DurationUnit.MILLISECONDS) - currentAvg)
                    .div(executions))
                    .roundToLong()
            )
        }
    }

    companion object {
        private val filterTimeout = 30.seconds
        private val configTimeout = AdapterTimeouts.timeoutMs.milliseconds
        private val filterStats = ConcurrentHashMap<String, Pair<AtomicInteger, AtomicLong>>()
        private val reportingFlag = AtomicBoolean(false)

        private fun reportFilterStats(performanceTracker: PerformanceTracker) {
            // Only the first caller to flip the flag reports, so the stats are sent once for the
            // whole class, even when many calls fall through.
            if (reportingFlag.compareAndSet(false, true)){
                filterStats.forEach { (filterName, stats) ->
                    performanceTracker.endSpan("Filter[$filterName]Count", stats.first.get().toLong())
                    performanceTracker.endSpan("Filter[$filterName]Avg", stats.second.get())
                }
            }
        }
    }
}
