/*
 * Single-method functional interface, so a lambda can serve as an event logger.
 */
package app.analytics

import analytics.AnalyticsEvent

fun interface AnalyticsLogger {
    fun logEvent(newEvent: AnalyticsEvent)
}
