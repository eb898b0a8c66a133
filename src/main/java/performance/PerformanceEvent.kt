/*
 * Wraps a span name and a JSON performance report as an analytics event in the performance group.
 */
package performance

import analytics.AnalyticsEvent

internal class PerformanceEvent(
    span: String,
    performanceReport: String
) : AnalyticsEvent(
    groupId = "performance",
    eventId = "native-loading-time",
    data = performanceReport,
    param1 = span
)
